/*
 * Runs a minimal HTTP/2 connection that reads only connection-level frames and answers them
 * through an Http2Writer. It also holds a general-purpose callback class whose classId picks one
 * of many app actions. For classId 0, ReaderRunnable is both the read loop and the
 * Http2Reader.Handler that nextFrame calls back into, so it can reply to SETTINGS and PING through
 * the owner's writer. Any frame naming a stream throws, and the loop turns that into a
 * PROTOCOL_ERROR shutdown through close. Every other classId casts reader and owner as its action
 * needs, so the caller must pair them with the right classId.
 */
package okhttp3.internal.http2

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.navigation.NavHostController
import com.ralnotra.innertube.models.Artist
import com.ralnotra.music.ui.component.BottomSheetPageState
import com.ralnotra.music.ui.component.MenuState
import com.ralnotra.music.ui.menu.ArtistMenuContent
import com.ralnotra.music.ui.menu.EpisodeMenuContent
import com.ralnotra.music.ui.menu.EventMenuContent
import com.ralnotra.music.ui.menu.HomeMenuContent
import com.ralnotra.music.ui.menu.QueueItemMenu
import com.ralnotra.music.ui.menu.QueueMediaMenu
import com.ralnotra.music.ui.screens.equalizer.wizard.DeviceModel
import com.ralnotra.music.viewmodels.CommunityPlaylistItem
import java.io.IOException
import okhttp3.internal.closeQuietly
import okio.BufferedSource
import okio.ByteString

/**
 * Holds only the writer; reading happens in ReaderRunnable, which calls close when its loop ends.
 */
class Http2Connection(val writer: Http2Writer) {
    fun close(connectionCode: ErrorCode, streamCode: ErrorCode, cause: IOException?) {
        // This connection opens no streams, so streamCode and cause have nothing to reach
        try {
            // The last good stream id is 0 and the debug data is empty because no stream is ever
            // accepted. The writer is closed right after GOAWAY, and IO failures are dropped so
            // the caller's finally can still close the reader.
            writer.goAway(0, connectionCode, ByteArray(0))
            writer.close()
        } catch (_: IOException) {
        }
    }

    // Shared runnable: classId selects which action runs with the given reader and owner.
    class ReaderRunnable(
        @JvmField val reader: Any,
        @JvmField val owner: Any,
        @JvmField val classId: Int,
    ) : () -> Unit, Http2Reader.Handler {
        /**
         * Builds the read-loop form: the reader goes in the reader slot, the connection goes in
         * owner, and classId 0 selects the frame loop.
         */
        constructor(connection: Http2Connection, reader: Http2Reader) : this(reader, connection, 0)

        override fun invoke() {
            when (classId) {
                0 -> {
                    val connection = owner as Http2Connection
                    val reader = reader as Http2Reader
                    // These defaults cover a non-IOException escaping the loop, in which case
                    // close still runs with INTERNAL_ERROR for both codes.
                    var connectionCode = ErrorCode.INTERNAL_ERROR
                    var streamCode = connectionCode
                    var cause: IOException? = null
                    try {
                        // With true, nextFrame insists on the SETTINGS preface, and false means
                        // the input ended before any frame arrived.
                        if (!reader.nextFrame(true, this)) {
                            throw IOException("Required SETTINGS preface not received")
                        }
                        // Each call hands one frame to this handler, and the loop ends cleanly
                        // once the input is exhausted.
                        while (reader.nextFrame(false, this)) {
                        }
                        connectionCode = ErrorCode.NO_ERROR
                        streamCode = ErrorCode.CANCEL
                    } catch (e: IOException) {
                        cause = e
                        // This also catches frames rejected by streamFrame, since they surface
                        // here as IOException.
                        connectionCode = ErrorCode.PROTOCOL_ERROR
                        streamCode = ErrorCode.PROTOCOL_ERROR
                    } finally {
                        // Runs on every exit, so GOAWAY is attempted and the reader closed whether
                        // the loop ended cleanly or not.
                        connection.close(connectionCode, streamCode, cause)
                        reader.closeQuietly()
                    }
                }
                1 -> {
                    // Passes owner unchanged to the stored block.
                    val block = reader as ((Any) -> Unit)
                    block(owner)
                }
                2 -> {
                    // The id is read before show, so the sheet's lambda captures only the string.
                    val mediaId = (reader as Timeline.Window).mediaItem.mediaId
                    (owner as BottomSheetPageState).show { QueueItemMenu(mediaId) }
                }
                3 -> {
                    val mediaId = (reader as MediaItem).mediaId
                    (owner as BottomSheetPageState).show { QueueMediaMenu(mediaId) }
                }
                4 -> (reader as NavHostController).navigate("online_playlist/" + (owner as com.ralnotra.innertube.models.PlaylistItem).id)
                5 -> {
                    val navController = owner as NavHostController
                    // Albums, playlists and artists each get their own route, and any other YTItem
                    // kind navigates nowhere.
                    when (val item = reader as com.ralnotra.innertube.models.YTItem) {
                        is com.ralnotra.innertube.models.AlbumItem -> navController.navigate("album/" + item.id)
                        is com.ralnotra.innertube.models.PlaylistItem -> navController.navigate("online_playlist/" + item.id)
                        is com.ralnotra.innertube.models.ArtistItem -> navController.navigate("artist/" + item.id)
                    }
                }
                6 -> (reader as MenuState).show { (owner as com.ralnotra.music.db.entities.EventWithSong).EventMenuContent() }
                7 -> {
                    val browseEndpoint = (owner as com.ralnotra.innertube.pages.MoodAndGenres.Item).endpoint
                    (reader as NavHostController).navigate("youtube_browse/${browseEndpoint.browseId}?params=${browseEndpoint.params}")
                }
                8 -> {
                    val menuState = reader as MenuState
                    val artistsBuffer = owner as MutableState<Artist?>
                    menuState.show {
                        // Passing dismiss lets the menu content close the same menu state it was
                        // shown in.
                        HomeMenuContent(artistsBuffer, onDismiss = menuState::dismiss)
                    }
                }
                // A leading VL is stripped from the playlist id before routing, and ids without it
                // pass through unchanged.
                9 -> (reader as NavHostController).navigate("online_playlist/" + (owner as CommunityPlaylistItem).playlist.id.removePrefix("VL"))
                10 -> (reader as ((Any) -> Unit))(owner as Artist)
                11 -> (reader as MenuState).show { (owner as com.ralnotra.innertube.models.YTItem).ArtistMenuContent() }
                12 -> (reader as ((Any) -> Unit))(owner as DeviceModel)
                // Only the variant's id reaches the callback.
                13 -> (reader as ((Any) -> Unit))((owner as com.ralnotra.music.ui.screens.equalizer.wizard.EQProfileVariant).id)
                // Here reader is the MenuState too, so its dismiss closes this album menu.
                14 -> (reader as MenuState).show { com.ralnotra.music.ui.menu.AlbumMenuContent(album = owner as com.ralnotra.music.db.entities.Album, onDismiss = reader::dismiss) }
                15 -> (reader as MenuState).show { (owner as com.ralnotra.innertube.models.EpisodeItem).EpisodeMenuContent() }
                16 -> {
                    val navController = owner as NavHostController
                    val entry = reader as com.ralnotra.music.db.entities.RecognitionHistory
                    // Title and artist are joined by one space, so title X and artist Y give X Y.
                    // The prefixed text is then URI-encoded so the space and other reserved
                    // characters survive in the route.
                    val queryText = entry.title + " " + entry.artist
                    navController.navigate(
                        "search/" + Uri.encode("__ralnotra_search_query__$queryText"),
                    )
                }
                17 -> {
                    val selectedEntry = owner as MutableState<com.ralnotra.music.db.entities.RecognitionHistory?>
                    // Stores the tapped entry as the current selection.
                    selectedEntry.value = reader as com.ralnotra.music.db.entities.RecognitionHistory
                }
                // The deletion runs inside the database's query block.
                18 -> (reader as com.ralnotra.music.db.MusicDatabase).query { delete(owner as com.ralnotra.music.db.entities.SearchHistory) }
                else -> {
                    // Fallback for every classId not listed above: the query is sent back as a
                    // TextFieldValue with a collapsed selection at its end, so query abc puts the
                    // cursor at 3.
                    val query = (owner as com.ralnotra.music.db.entities.SearchHistory).query
                    (reader as ((Any) -> Unit))(TextFieldValue(query, TextRange(query.length)))
                }
            }
        }

        /**
         * Peer settings are applied to the writer and acknowledged right away.
         */
        override fun settings(clearPrevious: Boolean, settings: Settings) =
            (owner as Http2Connection).writer.applyAndAckSettings(settings)

        override fun ping(ack: Boolean, payload1: Int, payload2: Int) {
            // Only a peer's ping is answered, echoing both payload words with the ack flag set,
            // and incoming acks are ignored.
            if (!ack) (owner as Http2Connection).writer.ping(true, payload1, payload2)
        }

        // The connection opens no streams, so a frame for one is a protocol error
        private fun streamFrame(streamId: Int): Nothing = throw IOException("Unexpected frame for stream $streamId")

        override fun data(inFinished: Boolean, streamId: Int, source: BufferedSource, length: Int) = streamFrame(streamId)

        override fun headers(inFinished: Boolean, streamId: Int, associatedStreamId: Int, headerBlock: List<Header>) = streamFrame(streamId)

        override fun rstStream(streamId: Int, errorCode: ErrorCode) = streamFrame(streamId)

        override fun pushPromise(streamId: Int, promisedStreamId: Int, requestHeaders: List<Header>) = streamFrame(streamId)

        override fun priority(streamId: Int, streamDependency: Int, weight: Int, exclusive: Boolean) = streamFrame(streamId)

        override fun windowUpdate(streamId: Int, windowSizeIncrement: Long) {
            // Stream id 0 is the connection-level window and is ignored, while any other id is a
            // stream frame and fails the loop.
            if (streamId != 0) streamFrame(streamId)
        }

        /**
         * SETTINGS acks from the peer need no action here.
         */
        override fun ackSettings() {}

        /**
         * A peer GOAWAY is ignored, and the loop ends when the input does.
         */
        override fun goAway(lastGoodStreamId: Int, errorCode: ErrorCode, debugData: ByteString) {}

        /**
         * Alternate service advertisements are ignored.
         */
        override fun alternateService(streamId: Int, origin: String, protocol: ByteString, host: String, port: Int, maxAge: Long) {}
    }
}
