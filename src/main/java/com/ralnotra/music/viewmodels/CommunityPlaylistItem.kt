/*
 * Wraps a playlist item as a community playlist entry.
 */
package com.ralnotra.music.viewmodels

import com.ralnotra.innertube.models.PlaylistItem

data class CommunityPlaylistItem(val playlist: PlaylistItem)
