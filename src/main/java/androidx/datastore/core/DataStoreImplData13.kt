/*
 * Writes the client's current session into a preferences edit so that it survives a restart. With
 * classId 12 the owner must be a ListenTogetherClient or the cast throws; any other classId writes
 * nothing.
 */
package androidx.datastore.core

import androidx.datastore.preferences.core.MutablePreferences
import com.ralnotra.music.constants.ListenTogetherIsHostKey
import com.ralnotra.music.constants.ListenTogetherRoomCodeKey
import com.ralnotra.music.constants.ListenTogetherSessionTimestampKey
import com.ralnotra.music.constants.ListenTogetherSessionTokenKey
import com.ralnotra.music.constants.ListenTogetherUserIdKey
import com.ralnotra.music.listentogether.ListenTogetherClient

class DataStoreImplData13(
    private val owner: Any,
    completion: Any?,
    private val classId: Int,
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(p1: MutablePreferences) {
        when (classId) {
            12 -> {
                val client = owner as ListenTogetherClient
                // A null token, room code or user id is stored as an empty string.
                p1[ListenTogetherSessionTokenKey] = client.sessionToken ?: ""
                p1[ListenTogetherRoomCodeKey] = client.storedRoomCode ?: ""
                p1[ListenTogetherUserIdKey] = client.userId.value ?: ""
                p1[ListenTogetherIsHostKey] = client.wasHost
                // The timestamp is the wall-clock time of this save, in milliseconds.
                p1[ListenTogetherSessionTimestampKey] = System.currentTimeMillis()
            }
        }
    }
}
