/*
 * Pairs a mood or genre title with a browse endpoint.
 */
package com.ralnotra.innertube.pages

import com.ralnotra.innertube.models.BrowseEndpoint

class MoodAndGenres {
    data class Item(val title: String, val endpoint: BrowseEndpoint)
}
