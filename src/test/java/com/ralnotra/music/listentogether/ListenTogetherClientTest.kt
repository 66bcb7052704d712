/*
 * Robolectric tests for the app's listen-together client against a local ListenTogetherServer.
 * They seed the shared DataStore and drive the client through joins, restarts, network changes and
 * lifecycle changes. Each test then polls until the server's received message types or the stored
 * preferences match. The client comes from the application, so restarting the app replaces it.
 */
package com.ralnotra.music.listentogether

import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralnotra.music.App
import com.ralnotra.music.constants.ListenTogetherBlockedUsersKey
import com.ralnotra.music.constants.ListenTogetherIsHostKey
import com.ralnotra.music.constants.ListenTogetherRoomCodeKey
import com.ralnotra.music.constants.ListenTogetherServerUrlKey
import com.ralnotra.music.constants.ListenTogetherSessionTimestampKey
import com.ralnotra.music.constants.ListenTogetherSessionTokenKey
import com.ralnotra.music.constants.ListenTogetherUserIdKey
import com.ralnotra.music.utils.get
import com.ralnotra.music.utils.getDataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListenTogetherClientTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val store = app.getDataStore()
    private val server = ListenTogetherServer()
    private val client get() = app.listenTogetherClient

    private val connectivityManager = app.getSystemService(ConnectivityManager::class.java)

    @After
    fun tearDown() {
        client.disconnect()
        server.close()
    }

    /**
     * Polls up to 400 times, 25 ms apart, for about 10 seconds in all, idling the main looper each
     * round so that main-thread coroutines and toasts run.
     */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(400) {
            if (condition()) return
            ShadowLooper.idleMainLooper()
            Thread.sleep(25)
        }
        fail("Condition not reached")
    }

    // A client's start has finished once its network observer is registered
    private fun awaitStarts(count: Int) = waitUntil { shadowOf(connectivityManager).networkCallbacks.size == count }

    // Saves a session and starts the app's client again, so that it restores it
    private fun restartWithSession(ageMinutes: Long, extra: (MutablePreferences) -> Unit = {}) {
        awaitStarts(1)
        runBlocking {
            store.edit {
                it[ListenTogetherSessionTokenKey] = "token"
                it[ListenTogetherRoomCodeKey] = "ROOM"
                it[ListenTogetherUserIdKey] = ""
                it[ListenTogetherIsHostKey] = true
                // The age is given in minutes: 9 gives a timestamp 540000 ms in the past.
                it[ListenTogetherSessionTimestampKey] = System.currentTimeMillis() - ageMinutes * 60000
                it[ListenTogetherServerUrlKey] = server.url
                extra(it)
            }
        }
        app.onCreate()
        awaitStarts(2)
    }

    /**
     * Points the client at the local server and waits for join_approved to set roomCode.
     */
    private fun join() {
        runBlocking { store.edit { it[ListenTogetherServerUrlKey] = server.url } }
        client.joinRoom("ROOM", "ann")
        waitUntil { client.roomCode == "ROOM" }
    }

    @Test
    fun restoresYoungSessionMigratesUrlAndIgnoresBadBlockedList() {
        restartWithSession(9) {
            it[ListenTogetherServerUrlKey] = "wss://old-sync.example/ws"
            it[ListenTogetherBlockedUsersKey] = "not json"
        }
        waitUntil { store.get(ListenTogetherServerUrlKey, "") == ListenTogetherClient.DEFAULT_SERVER_URL }
        assertEquals("token", client.sessionToken)
        assertEquals("ROOM", client.storedRoomCode)
        assertNull(client.userId.value)
        assertTrue(client.wasHost)
        assertTrue(client.blockedUsernames.value.isEmpty())
    }

    @Test
    fun expiredSessionIsCleared() {
        restartWithSession(11)
        waitUntil { store.get(ListenTogetherSessionTokenKey, "") == "" }
        assertEquals("", store.get(ListenTogetherRoomCodeKey, ""))
        assertEquals(0L, store.get(ListenTogetherSessionTimestampKey, 0L))
        assertNull(client.sessionToken)
    }

    @Test
    fun suggestionIsSentAndToastShown() {
        join()
        client.suggestTrack(TrackInfo("t1", "Song", "Singer", null, 1000L, null, null))
        waitUntil { "suggest_track" in server.received && ShadowToast.getTextOfLatestToast() == "Suggestion sent" }
    }

    @Test
    fun blockedUsernamesAreSaved() {
        awaitStarts(1)
        client.blockUser("bob")
        client.blockUser("eve")
        client.unblockUser("bob")
        waitUntil { store.get(ListenTogetherBlockedUsersKey, "") == "[\"eve\"]" }
    }

    @Test
    fun backgroundIdleDisconnectsOnlyOutsideARoom() {
        runBlocking { store.edit { it[ListenTogetherServerUrlKey] = server.url } }
        client.connect()
        client.onAppBackground()
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(29))
        assertNotNull(client.webSocket)
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertNull(client.webSocket)
        assertNull(client.backgroundDisconnectJob)

        join()
        client.onAppBackground()
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(30))
        assertNotNull(client.webSocket)
    }

    @Test
    fun reconnectsAfterConnectionLoss() {
        join()
        server.sockets.forEach { it.close(1001, null) }
        waitUntil { "reconnect" in server.received && server.sockets.size == 2 }
    }

    @Test
    fun rejoinsWhenStoredSessionIsRefused() {
        join()
        client.sessionToken = "unknown"
        server.sockets.forEach { it.close(1001, null) }
        waitUntil { server.received == listOf("join_room", "reconnect", "join_room") && client.sessionToken != "unknown" }
    }

    @Test
    fun connectsWhenNetworkComesBack() {
        restartWithSession(9)
        shadowOf(connectivityManager).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        waitUntil { server.received == listOf("reconnect") }
    }

    @Test
    fun approvedJoinSavesSession() {
        join()
        waitUntil { store.get(ListenTogetherSessionTokenKey, "") == client.sessionToken }
        assertEquals("ROOM", store.get(ListenTogetherRoomCodeKey, ""))
        assertEquals(client.userId.value, store.get(ListenTogetherUserIdKey, ""))
        assertTrue(store.get(ListenTogetherIsHostKey, false))
        assertTrue(store.get(ListenTogetherSessionTimestampKey, 0L) > 0L)
    }
}
