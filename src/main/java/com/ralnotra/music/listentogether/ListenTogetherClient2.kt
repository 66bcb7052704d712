/*
 * Runs one of two coroutine bodies for the listen-together client, chosen by an integer id. Id 0
 * reads the saved session, the blocked usernames and the server URL from the app DataStore into
 * the client's fields and flows. Any other id shows a short toast. During the restore, the
 * client's apply-generation counter is read before the DataStore values and checked again
 * afterwards, so a room flow started meanwhile takes precedence over the persisted values. The
 * restore ends by launching the network-observer job on the client's scope, whether or not the
 * earlier steps succeeded.
 */
package com.ralnotra.music.listentogether

import android.content.Context
import android.widget.Toast
import com.ralnotra.music.AppOnCreate1
import com.ralnotra.music.R
import com.ralnotra.music.constants.ListenTogetherBlockedUsersKey
import com.ralnotra.music.constants.ListenTogetherIsHostKey
import com.ralnotra.music.constants.ListenTogetherRoomCodeKey
import com.ralnotra.music.constants.ListenTogetherServerUrlKey
import com.ralnotra.music.constants.ListenTogetherSessionTimestampKey
import com.ralnotra.music.constants.ListenTogetherSessionTokenKey
import com.ralnotra.music.constants.ListenTogetherUserIdKey
import com.ralnotra.music.utils.get
import com.ralnotra.music.utils.getDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Coroutine bodies launched by [ListenTogetherClient]; [classId] selects which one runs.
 * 0 restores the persisted session, blocked users and server URL; any other value
 * shows the "suggestion sent" toast.
 */
class ListenTogetherClient2(
    private val client: ListenTogetherClient,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        when (classId) {
            0 -> restorePersistedState()
            else -> {
                val context: Context = client.context
                Toast.makeText(
                    context,
                    context.getString(R.string.listen_together_suggestion_sent),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun restorePersistedState() {
        val scope: CoroutineScope = client.scope
        val context: Context = client.context
        val sessionApplyGeneration = client.sessionApplyGeneration
        // Snapshot taken before any DataStore read; a different value later means another flow
        // changed the counter and now owns the session state.
        val generation = sessionApplyGeneration.get()

        // Set when a new room flow started before the restore finished; the rest of the restore is then skipped
        var restoreSuperseded = false
        try {
            // Missing keys read as empty strings, false or 0, so a session that was never saved
            // fails the isNotEmpty checks below.
            val sessionToken: String = context.getDataStore().get(ListenTogetherSessionTokenKey, "")
            val roomCode: String = context.getDataStore().get(ListenTogetherRoomCodeKey, "")
            val userId: String = context.getDataStore().get(ListenTogetherUserIdKey, "")
            val isHost: Boolean = context.getDataStore().get(ListenTogetherIsHostKey, false)
            val timestamp: Long =
                context.getDataStore().get(ListenTogetherSessionTimestampKey, 0L)

            val maxAge = 600000L // 10 minutes

            // Only a complete, fresh session is restored: a timestamp saved 300000 ms ago passes,
            // while 600000 ms or more fails; a missing timestamp reads as 0, so the age equals the
            // current epoch time and counts as expired.
            if (sessionToken.isNotEmpty()
                && roomCode.isNotEmpty()
                && System.currentTimeMillis() - timestamp < maxAge
            ) {
                // Checked again after the reads so values from disk don't overwrite a session the
                // user started while they were loading.
                if (generation != sessionApplyGeneration.get()) {
                    client.log(LogLevel.INFO, "Skipping persisted session restore", "User started a new room flow before restore completed")
                    restoreSuperseded = true
                } else {
                    client.sessionToken = sessionToken
                    client.storedRoomCode = roomCode
                    var userIdValue: String? = userId
                    // An empty stored id becomes null, so the user-id flow holds no id rather than
                    // an empty string.
                    if (userId.isEmpty()) {
                        userIdValue = null
                    }
                    client._userId.value = userIdValue
                    client.wasHost = isHost
                    client.log(LogLevel.INFO, "Loaded persisted session", "Room: ${roomCode}, Host: ${isHost}")
                }
            } else if (sessionToken.isNotEmpty()
            ) {
                if (generation != sessionApplyGeneration.get()) {
                    restoreSuperseded = true
                } else {
                    // Reached when a token exists but the room code is empty or the age reached
                    // 600000 ms, so the stale token is cleared instead of applied.
                    client.log(
                        LogLevel.WARNING,
                        "Session expired",
                        "Age: ${System.currentTimeMillis() - timestamp}ms"
                    )
                    client.clearPersistedSession()
                }
            }
        } catch (e: Exception) {
            // A failed read leaves restoreSuperseded false, so the blocked users and the server
            // URL are still loaded.
            client.log(LogLevel.ERROR, "Failed to load persisted session", e.message)
        }

        // When superseded, the blocked users and the URL are not re-read; the observer launch at
        // the end still runs.
        if (!restoreSuperseded) {
            try {
                val blockedJson: String =
                    context.getDataStore().get(ListenTogetherBlockedUsersKey, "")
                // The stored value is a JSON array of strings, and an empty value means no blocked
                // users; duplicate names collapse when converted to a set.
                val usernames: List<String> = if (blockedJson.isNotEmpty()) {
                    val json = client.json
                    val serializer = ListSerializer(String.serializer())
                    json.decodeFromString(serializer, blockedJson)
                } else {
                    emptyList()
                }
                client._blockedUsernames.value = usernames.toSet()
            } catch (e: Exception) {
                client.log(LogLevel.ERROR, "Failed to load blocked usernames", e.message)
                // Malformed JSON resets the set to empty rather than keeping its earlier contents.
                client._blockedUsernames.value = emptySet()
            }
            try {
                val current: String = context.getDataStore()
                    .get(ListenTogetherServerUrlKey, ListenTogetherClient.DEFAULT_SERVER_URL)
                // A blank value such as "  " trims to empty, and a value containing the retired
                // host string in any case maps to DEFAULT_SERVER_URL; anything else keeps its
                // trimmed form.
                val trimmed = current.trim()
                // Empty values and the retired server fall back to the default URL
                var normalized = ListenTogetherClient.DEFAULT_SERVER_URL
                if (trimmed.isNotEmpty() && !trimmed.contains("old-sync.example", ignoreCase = true)) {
                    normalized = trimmed
                }
                // Compared with the untrimmed value, so surrounding whitespace alone also counts
                // as a change and launches the job that receives the normalized URL.
                if (normalized != current) {
                    client.log(
                        LogLevel.INFO,
                        "Migrating server URL",
                        "Old: $current -> New: $normalized"
                    )
                    scope.launch(block = AppOnCreate1(client, normalized, null, 25))
                }
            } catch (e: Exception) {
                client.log(LogLevel.ERROR, "Failed to migrate server URL", e.message)
            }
        }

        // Launched on every path, superseded or failed, so connectivity changes are observed
        // regardless of the restore's outcome.
        scope.launch(block = ListenTogetherClientBlockUser3(client, 5))
    }
}
