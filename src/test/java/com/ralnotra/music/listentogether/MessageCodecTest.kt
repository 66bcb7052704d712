/*
 * Tests MessageCodec's wire format, where every message is an Lt.Envelope holding a type string, a
 * compressed flag and the payload bytes. Some tests build protobuf messages directly with the
 * generated Lt builders and others go through encode, decode and decodePayload in turn, so each
 * assertion checks a single layer. The track and playback helpers supply fixed sample data, and no
 * mutable state is shared between tests.
 */
package com.ralnotra.music.listentogether

import com.google.protobuf.ByteString
import com.ralnotra.music.listentogether.proto.Listentogether as Lt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MessageCodecTest {
    /**
     * The tests compare tracks by value after decoding, so TrackInfo equality decides the queue
     * and currentTrack assertions.
     */
    private val track = TrackInfo("t1", "Song", "Singer", null, 180000L, null, "ann")

    /**
     * Only action, position, queue and volume vary and every other argument is fixed, so a test's
     * result depends on those four fields alone.
     */
    private fun playback(action: String, position: Long, volume: Float, queue: List<TrackInfo>? = null) =
        PlaybackActionPayload(action, null, position, null, null, queue, null, volume, null, 3L, null)

    // Encodes as the client sends it and decodes as the client receives it
    private fun roundTrip(payload: Any, type: String) =
        MessageCodec.decodePayload(type, MessageCodec.decode(MessageCodec.encode(payload, type)!!).second!!)

    @Test
    fun smallPayloadRoundTripsUncompressed() {
        // A join payload with two short strings is small enough to stay uncompressed, so its bytes
        // parse directly as JoinRoomPayload.
        val bytes = MessageCodec.encode(JoinRoomPayload("ROOM", "ann"), "join_room")!!
        assertFalse(Lt.Envelope.parseFrom(bytes).compressed)
        val (type, payload) = MessageCodec.decode(bytes)
        assertEquals("join_room", type)
        assertEquals("ROOM", Lt.JoinRoomPayload.parseFrom(payload).roomCode)
    }

    @Test
    fun largePayloadIsCompressedAndRestored() {
        // Twenty copies of the track, with ids t0 to t19, make the payload large enough to set the
        // compressed flag.
        val queue = List(20) { track.copy(id = "t$it") }
        assertTrue(Lt.Envelope.parseFrom(MessageCodec.encode(playback("queue", 0L, 1f, queue), "sync_playback")).compressed)
        assertEquals(queue, (roundTrip(playback("queue", 0L, 1f, queue), "sync_playback") as PlaybackActionPayload).queue)
    }

    @Test
    fun nullPayloadSendsEmptyAndUnsupportedGivesNull() {
        // A null payload is sent as an empty byte array, not a missing one.
        assertArrayEquals(ByteArray(0), MessageCodec.decode(MessageCodec.encode(null, "leave_room")!!).second)
        // encode gives null for a type it does not send, here error.
        assertNull(MessageCodec.encode(ErrorPayload("e", "m"), "error"))
    }

    @Test
    fun flaggedPayloadThatIsNotGzipPassesRaw() {
        val raw = byteArrayOf(1, 2, 3)
        // The compressed flag is set on bytes that are not gzip, and decode returns them unchanged
        // instead of failing.
        val envelope = Lt.Envelope.newBuilder().setType("pong").setPayload(ByteString.copyFrom(raw)).setCompressed(true).build()
        assertArrayEquals(raw, MessageCodec.decode(envelope.toByteArray()).second)
    }

    @Test
    fun decodesJoinApprovedWithRoomState() {
        // The message is built with the proto builders, as a server would send it, so only
        // decodePayload's mapping is under test.
        val proto = Lt.JoinApprovedPayload.newBuilder().setRoomCode("R").setUserId("u1").setSessionToken("tok")
            .setState(
                Lt.RoomState.newBuilder().setRoomCode("R").setHostId("u1").setPosition(42L)
                    .addUsers(Lt.UserInfo.newBuilder().setUserId("u1").setUsername("ann").setIsHost(true).setIsConnected(true))
                    .setCurrentTrack(MessageCodec.trackInfoToProto(track)).addQueue(MessageCodec.trackInfoToProto(track)),
            ).build()
        val payload = MessageCodec.decodePayload("join_approved", proto.toByteArray()) as JoinApprovedPayload
        assertEquals("tok", payload.sessionToken)
        assertEquals(listOf(UserInfo("u1", "ann", true, true)), payload.state.users)
        // trackInfoToProto followed by decoding must give back an equal TrackInfo.
        assertEquals(track, payload.state.currentTrack)
        assertEquals(listOf(track), payload.state.queue)
        assertEquals(42L, payload.state.position)
    }

    @Test
    fun emptyBytesAndUnknownTypeGiveNull() {
        // Empty bytes give null, not a payload full of defaults.
        assertNull(MessageCodec.decodePayload("kicked", ByteArray(0)))
        // An unknown type gives null even when the bytes are a valid message of another type.
        assertNull(MessageCodec.decodePayload("no_such_type", Lt.KickedPayload.newBuilder().setReason("x").build().toByteArray()))
    }

    @Test
    fun syncPlaybackOptionalFields() {
        // Position 0 is sent every time, but only play, pause and seek keep it, and skip_next
        // decodes it as null.
        fun decode(action: String, volume: Float) = roundTrip(playback(action, 0L, volume), "sync_playback") as PlaybackActionPayload
        for (action in listOf("play", "pause", "seek")) assertEquals(0L, decode(action, 1f).position)
        assertNull(decode("skip_next", 1f).position)
        // A volume of 0.3 is kept for set_volume but comes back null for play.
        assertEquals(0.3f, decode("set_volume", 0.3f).volume)
        assertNull(decode("play", 0.3f).volume)
    }
}
