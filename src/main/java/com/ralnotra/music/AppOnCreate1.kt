/*
 * Saves a listen-together server URL as a coroutine body. With classId 25 the owner must be a
 * ListenTogetherClient and the value a String. The edit goes through safeDataStoreEdit, so a
 * failed write is logged rather than thrown. Other classIds do nothing.
 */
package com.ralnotra.music

import com.ralnotra.music.constants.ListenTogetherServerUrlKey
import com.ralnotra.music.listentogether.ListenTogetherClient
import com.ralnotra.music.utils.safeDataStoreEdit
import kotlinx.coroutines.CoroutineScope

class AppOnCreate1(
    private val owner: Any,
    private val value: Any?,
    completion: Any?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        when (classId) {
            25 -> safeDataStoreEdit((owner as ListenTogetherClient).context) {
                it[ListenTogetherServerUrlKey] = value as String
            }
        }
    }
}
