/*
 * DataStore helpers: one preferences store per process for the settings file, a blocking read with
 * a default, and an edit that logs failures instead of throwing them.
 */
package com.ralnotra.music.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import timber.log.Timber
import java.io.File

// DataStore allows one instance per file in a process
private val dataStores = HashMap<String, DataStore<Preferences>>()

fun Context.getDataStore(): DataStore<Preferences> {
    // Using applicationContext makes every Context resolve to the same file and the same cached
    // instance.
    val file = File(applicationContext.filesDir, "datastore/settings.preferences_pb")
    return synchronized(dataStores) { dataStores.getOrPut(file.path) { PreferenceDataStoreFactory.create { file } } }
}

/**
 * Blocks the calling thread until the first snapshot is read; an absent key yields defaultValue.
 */
fun <T> DataStore<Preferences>.get(key: Preferences.Key<T>, defaultValue: T): T =
    runBlocking { data.first()[key] ?: defaultValue }

suspend fun safeDataStoreEdit(context: Context, transform: suspend (MutablePreferences) -> Unit) {
    try {
        context.getDataStore().edit(transform)
    } catch (e: Exception) {
        Timber.e(e, "Failed to edit preferences")
    }
}
