/*
 * Plain value holders for database rows and events; equality compares all fields.
 */
package com.ralnotra.music.db.entities

data class EventWithSong(val id: Long, val songTitle: String)
data class Album(val id: String, val title: String)
data class RecognitionHistory(val title: String, val artist: String)
data class SearchHistory(val id: Long, val query: String)
