/*
 * With classId 6, a true value makes the owning ListenTogetherClient connect, but only while it
 * holds a session token. A false value does nothing, and connect ignores the call while a socket
 * already exists.
 */
package com.ralnotra.music.viewmodels

import com.ralnotra.music.listentogether.ListenTogetherClient
import kotlinx.coroutines.flow.FlowCollector

class ArtistViewModel12(
    private val classId: Int,
    private val owner: Any,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        when (classId) {
            6 -> {
                val client = owner as ListenTogetherClient
                if (value && client.sessionToken != null) client.connect()
            }
        }
    }
}
