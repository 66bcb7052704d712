/*
 * Item models shared by menus and navigation: every item exposes an id and a title. The data
 * classes compare by value, so two items with equal fields are equal.
 */
package com.ralnotra.innertube.models

abstract class YTItem {
    abstract val id: String
    abstract val title: String
}

data class AlbumItem(override val id: String, override val title: String) : YTItem()
data class PlaylistItem(override val id: String, override val title: String) : YTItem()
data class ArtistItem(override val id: String, override val title: String) : YTItem()
data class EpisodeItem(override val id: String, override val title: String) : YTItem()

data class Artist(val name: String, val id: String?)

data class BrowseEndpoint(val browseId: String, val params: String?)
