/*
 * On creation, plants a debug Timber tree and builds the listen-together client that MainActivity
 * reaches through the application. Each call to onCreate builds a new client.
 */
package com.ralnotra.music

import android.app.Application
import com.ralnotra.music.listentogether.ListenTogetherClient
import timber.log.Timber

class App : Application() {
    lateinit var listenTogetherClient: ListenTogetherClient

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        listenTogetherClient = ListenTogetherClient(this)
    }
}
