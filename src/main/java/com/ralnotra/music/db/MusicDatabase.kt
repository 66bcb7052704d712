/*
 * SQLite store for search history at schema version 1. Its single table is created only when the
 * file is first made.
 */
package com.ralnotra.music.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.core.database.sqlite.transaction
import com.ralnotra.music.db.entities.SearchHistory

class MusicDatabase(context: Context) : SQLiteOpenHelper(context, "music.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) =
        db.execSQL("CREATE TABLE search_history (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, query TEXT NOT NULL)")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Runs block in a transaction on the writable database; it commits only if block returns
     * normally.
     */
    fun query(block: MusicDatabase.() -> Unit) = writableDatabase.transaction { block() }

    /**
     * Deletes the row whose id matches; an id with no row deletes nothing.
     */
    fun delete(searchHistory: SearchHistory) {
        writableDatabase.delete("search_history", "id = ?", arrayOf(searchHistory.id.toString()))
    }
}
