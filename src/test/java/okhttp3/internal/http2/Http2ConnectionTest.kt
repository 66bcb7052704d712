/*
 * Runs Http2Connection.ReaderRunnable over frames written by a peer and compares what the
 * connection writes back with frames built by an Http2Writer on the same side. run wraps the
 * peer's frames in a ForwardingSource that records close in readerClosed, so a test can check that
 * the source is closed when the loop ends.
 */
package okhttp3.internal.http2

import okio.Buffer
import okio.ByteString
import okio.ForwardingSource
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class Http2ConnectionTest {
    private var readerClosed = false

    // Runs the frame-reading loop over the frames the peer writes; returns what the connection writes back
    private fun run(peer: Http2Writer.() -> Unit): ByteString {
        // The peer writes as the server (client = false), while the connection's writer and reader
        // act as the client, which is also why frames uses true.
        val source = object : ForwardingSource(Buffer().also { Http2Writer(it, false).peer() }) {
            override fun close() {
                readerClosed = true
            }
        }
        val output = Buffer()
        Http2Connection.ReaderRunnable(Http2Connection(Http2Writer(output, true)), Http2Reader(source.buffer(), true)).invoke()
        return output.readByteString()
    }

    private fun frames(write: Http2Writer.() -> Unit) = Buffer().also { Http2Writer(it, true).write() }.readByteString()

    @Test
    fun acknowledgesSettingsAndPingThenClosesWithNoError() {
        val written = run {
            settings(Settings())
            ping(false, 1, 2)
        }
        assertEquals(frames {
            applyAndAckSettings(Settings())
            ping(true, 1, 2)
            // When the peer's input runs out without error, the connection ends with a NO_ERROR
            // goAway on stream 0.
            goAway(0, ErrorCode.NO_ERROR, ByteArray(0))
        }, written)
        assertTrue(readerClosed)
    }

    @Test
    fun missingSettingsPrefaceOrAStreamFrameIsProtocolError() {
        assertEquals(frames { goAway(0, ErrorCode.PROTOCOL_ERROR, ByteArray(0)) }, run { ping(false, 1, 2) })
        // The settings ack is written before the goAway, so a reset for stream 3 fails only after
        // a valid preface has been handled.
        val written = run {
            settings(Settings())
            rstStream(3, ErrorCode.CANCEL)
        }
        assertEquals(frames {
            applyAndAckSettings(Settings())
            goAway(0, ErrorCode.PROTOCOL_ERROR, ByteArray(0))
        }, written)
    }
}
