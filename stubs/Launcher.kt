// Starts the app under Robolectric against the stand-in Listen Together server, joins a room and prints the
// app's log: mvn -B -ntp test -Dtest=Launcher (the default test run leaves it out).
package com.ralnotra.music

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ralnotra.music.constants.ListenTogetherServerUrlKey
import com.ralnotra.music.listentogether.ListenTogetherServer
import com.ralnotra.music.utils.getDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val app = ApplicationProvider.getApplicationContext<App>()
        ListenTogetherServer().use { server ->
            runBlocking { app.getDataStore().edit { it[ListenTogetherServerUrlKey] = server.url } }
            Robolectric.buildActivity(MainActivity::class.java).setup().use {
                val client = app.listenTogetherClient
                client.joinRoom("LAUNCH", "launcher")
                while (client.roomCode == null) Thread.sleep(50)
                println("MainActivity is up; joined room ${client.roomCode} as ${client.userId.value}")
                client.disconnect()
            }
        }
    }
}
