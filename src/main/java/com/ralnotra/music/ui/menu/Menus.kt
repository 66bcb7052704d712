/*
 * Menu bodies drawn inside the menu or bottom-sheet Column. Each shows one line of text built from
 * its argument; the ones given onDismiss add a clickable Dismiss line that calls it.
 */
package com.ralnotra.music.ui.menu

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.ralnotra.innertube.models.Artist
import com.ralnotra.innertube.models.EpisodeItem
import com.ralnotra.innertube.models.YTItem
import com.ralnotra.music.db.entities.Album
import com.ralnotra.music.db.entities.EventWithSong

@Composable
fun QueueItemMenu(mediaId: String) = BasicText("Queue item $mediaId")

@Composable
fun QueueMediaMenu(mediaId: String) = BasicText("Queue media $mediaId")

@Composable
fun EventWithSong.EventMenuContent() = BasicText("Event $songTitle")

@Composable
fun HomeMenuContent(artistsBuffer: MutableState<Artist?>, onDismiss: () -> Unit) {
    // Reading value subscribes to the state, so a new buffered artist redraws this line; a null
    // artist prints "Artist null".
    BasicText("Artist ${artistsBuffer.value?.name}")
    DismissButton(onDismiss)
}

@Composable
fun YTItem.ArtistMenuContent() = BasicText("Artist $title")

@Composable
fun AlbumMenuContent(album: Album, onDismiss: () -> Unit) {
    BasicText("Album ${album.title}")
    DismissButton(onDismiss)
}

@Composable
fun EpisodeItem.EpisodeMenuContent() = BasicText("Episode $title")

/**
 * Plain text made clickable; the tests find it by its Dismiss text.
 */
@Composable
private fun DismissButton(onDismiss: () -> Unit) = BasicText("Dismiss", Modifier.clickable(onClick = onDismiss))
