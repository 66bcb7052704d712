/*
 * Clears the saved listen-together session from a preferences edit: it removes the token, room
 * code, user id, host flag and timestamp keys, so later reads fall back to their defaults. Only
 * classId 5 does this; any other classId leaves the preferences unchanged.
 */
package androidx.compose.runtime

import androidx.datastore.preferences.core.MutablePreferences
import com.ralnotra.music.constants.ListenTogetherIsHostKey
import com.ralnotra.music.constants.ListenTogetherRoomCodeKey
import com.ralnotra.music.constants.ListenTogetherSessionTimestampKey
import com.ralnotra.music.constants.ListenTogetherSessionTokenKey
import com.ralnotra.music.constants.ListenTogetherUserIdKey

class RecomposerJoin2(
    arity: Int,
    completion: Any?,
    private val classId: Int,
) : suspend (MutablePreferences) -> Unit {

    override suspend fun invoke(p1: MutablePreferences) {
        when (classId) {
            5 -> {
                p1.remove(ListenTogetherSessionTokenKey)
                p1.remove(ListenTogetherRoomCodeKey)
                p1.remove(ListenTogetherUserIdKey)
                p1.remove(ListenTogetherIsHostKey)
                p1.remove(ListenTogetherSessionTimestampKey)
            }
        }
    }
}
