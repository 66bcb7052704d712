/*
 * Holds the client's background coroutine bodies, each picked by an integer id: saving blocked
 * usernames, DataStore edits, a delayed idle disconnect, a delayed reconnect, a delayed room
 * rejoin, and collecting network status. Id 0 and any unlisted id both save the blocked usernames.
 */
package com.ralnotra.music.listentogether

import androidx.compose.runtime.RecomposerJoin2
import androidx.datastore.core.DataStoreImplData13
import com.ralnotra.music.utils.NetworkConnectivityObserver
import com.ralnotra.music.utils.safeDataStoreEdit
import com.ralnotra.music.viewmodels.ArtistViewModel12
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Background jobs launched by [ListenTogetherClient]; [classId] selects which one runs.
 */
class ListenTogetherClientBlockUser3(
    private val client: ListenTogetherClient,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        when (classId) {
            0 -> client.saveBlockedUsernames()
            1 -> safeDataStoreEdit(
                client.context,
                RecomposerJoin2(2, null, 5)
            )
            2 -> {
                // Waits 30 minutes (1800000 ms), then checks the idle condition again, since the
                // app may have returned to the foreground; cancelling the job during the delay
                // prevents the disconnect.
                delay(1800000L)
                if (client.shouldDisconnectForBackgroundIdle()) {
                    client.log(LogLevel.INFO, "Background idle timeout reached", "Disconnecting to save battery")
                    // The job reference is cleared before disconnecting, so the client no longer
                    // holds this finished job.
                    client.backgroundDisconnectJob = null
                    client.disconnect()
                }
            }
            3 -> {
                delay(500L)
                client.connect()
            }
            4 -> {
                delay(500L)
                // Both stored values must be non-null here; if either is null, !! throws
                // NullPointerException inside the coroutine.
                client.joinRoom(client.storedRoomCode!!, client.storedUsername!!)
            }
            5 -> {
                try {
                    // Without an observer the job ends at once; otherwise collect suspends for as
                    // long as the flow keeps emitting.
                    val observer: NetworkConnectivityObserver = client.connectivityObserver ?: return
                    observer.networkStatus.collect(ArtistViewModel12(6, client))
                } catch (e: Exception) {
                    Timber.tag("ListenTogether").e(e, "Error observing network changes")
                }
            }
            6 -> safeDataStoreEdit(
                client.context,
                DataStoreImplData13(client, null, 12)
            )
            else -> client.saveBlockedUsernames()
        }
    }
}
