/*
 * Robolectric tests that drive MainActivity through ReaderRunnable handlers. Each case builds one
 * from a receiver, an owner and a classId, runs it on the UI thread, and then checks the visible
 * text, the menu state, the navigation back stack or the database. The expected outcomes pin down
 * what each classId must do with its arguments.
 */
package com.ralnotra.music

import android.content.ContentValues
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import com.ralnotra.innertube.models.AlbumItem
import com.ralnotra.innertube.models.Artist
import com.ralnotra.innertube.models.ArtistItem
import com.ralnotra.innertube.models.BrowseEndpoint
import com.ralnotra.innertube.models.EpisodeItem
import com.ralnotra.innertube.models.PlaylistItem
import com.ralnotra.innertube.pages.MoodAndGenres
import com.ralnotra.music.db.entities.Album
import com.ralnotra.music.db.entities.EventWithSong
import com.ralnotra.music.db.entities.RecognitionHistory
import com.ralnotra.music.db.entities.SearchHistory
import com.ralnotra.music.ui.screens.equalizer.wizard.DeviceModel
import com.ralnotra.music.ui.screens.equalizer.wizard.EQProfileVariant
import com.ralnotra.music.viewmodels.CommunityPlaylistItem
import okhttp3.internal.http2.Http2Connection.ReaderRunnable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClickHandlersTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity

    /**
     * runOnIdle runs the handler on the UI thread once composition is idle. waitForIdle then lets
     * any navigation or recomposition it caused finish before the assertions run.
     */
    private fun click(reader: Any, owner: Any, classId: Int) {
        rule.runOnIdle { ReaderRunnable(reader, owner, classId).invoke() }
        rule.waitForIdle()
    }

    private fun shows(text: String) = rule.onNodeWithText(text).assertExists()

    /**
     * Checks the destination's route pattern, then each named argument on the current back stack
     * entry.
     */
    private fun assertRoute(route: String, vararg arguments: Pair<String, String>) {
        val entry = activity.navController.currentBackStackEntry!!
        assertEquals(route, entry.destination.route)
        for ((name, value) in arguments) assertEquals(value, entry.arguments?.getString(name))
    }

    @Test
    fun callbacksReceiveTheirValues() {
        val received = mutableListOf<Any>()
        val callback: (Any) -> Unit = { received += it }
        val artist = Artist("Singer", "a1")
        val device = DeviceModel("Buds")
        click(callback, "owner", 1)
        click(callback, artist, 10)
        click(callback, device, 12)
        click(callback, EQProfileVariant("eq1"), 13)
        click(callback, SearchHistory(1, "old query"), 19)
        assertEquals(listOf("owner", artist, device, "eq1", TextFieldValue("old query", TextRange(9))), received)
    }

    @Test
    fun queueMenusOpenOnTheBottomSheet() {
        click(Timeline.Window().apply { mediaItem = MediaItem.Builder().setMediaId("w1").build() }, activity.bottomSheetPageState, 2)
        shows("Queue item w1")
        click(MediaItem.Builder().setMediaId("m1").build(), activity.bottomSheetPageState, 3)
        shows("Queue media m1")
    }

    @Test
    fun itemMenusOpenAndDismiss() {
        val menuState = activity.menuState
        click(menuState, EventWithSong(1, "Event song"), 6)
        shows("Event Event song")
        click(menuState, ArtistItem("a1", "Some artist"), 11)
        shows("Artist Some artist")
        click(menuState, EpisodeItem("e1", "Some episode"), 15)
        shows("Episode Some episode")
        click(menuState, mutableStateOf(Artist("Buffered", null)), 8)
        shows("Artist Buffered")
        rule.onNodeWithText("Dismiss").performClick()
        assertNull(menuState.content)
        click(menuState, Album("al1", "Some album"), 14)
        shows("Album Some album")
        rule.onNodeWithText("Dismiss").performClick()
        assertNull(menuState.content)
    }

    @Test
    fun handlersNavigateToTheirRoutes() {
        val nav = activity.navController
        click(nav, PlaylistItem("p1", "List"), 4)
        assertRoute("online_playlist/{playlistId}", "playlistId" to "p1")
        click(AlbumItem("al1", "Album"), nav, 5)
        assertRoute("album/{albumId}", "albumId" to "al1")
        click(PlaylistItem("p2", "List"), nav, 5)
        assertRoute("online_playlist/{playlistId}", "playlistId" to "p2")
        click(ArtistItem("ar1", "Artist"), nav, 5)
        assertRoute("artist/{artistId}", "artistId" to "ar1")
        click(EpisodeItem("e1", "Episode"), nav, 5)
        assertRoute("artist/{artistId}", "artistId" to "ar1")
        click(nav, MoodAndGenres.Item("Chill", BrowseEndpoint("b1", "pp")), 7)
        assertRoute("youtube_browse/{browseId}?params={params}", "browseId" to "b1", "params" to "pp")
        shows("youtube_browse/b1?params=pp")
        click(nav, CommunityPlaylistItem(PlaylistItem("VLVLx", "Community")), 9)
        assertRoute("online_playlist/{playlistId}", "playlistId" to "VLx")
        click(RecognitionHistory("A/B song", "Singer"), nav, 16)
        assertRoute("search/{query}", "query" to "__ralnotra_search_query__A/B song Singer")
    }

    @Test
    fun recognitionEntryIsSelected() {
        val selected = mutableStateOf<RecognitionHistory?>(null)
        val entry = RecognitionHistory("Song", "Singer")
        click(entry, selected, 17)
        assertEquals(entry, selected.value)
    }

    @Test
    fun searchHistoryEntryIsDeleted() {
        val db = activity.database.writableDatabase
        val id = db.insert("search_history", null, ContentValues().apply { put("query", "old query") })
        click(activity.database, SearchHistory(id, "old query"), 18)
        assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(db, "search_history"))
    }
}
