/*
 * Holds the composable shown as the bottom sheet. show replaces it, and because it is snapshot
 * state the change recomposes MainActivity's content.
 */
package com.ralnotra.music.ui.component

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class BottomSheetPageState {
    var content by mutableStateOf<(@Composable ColumnScope.() -> Unit)?>(null)
        private set

    fun show(content: @Composable ColumnScope.() -> Unit) {
        this.content = content
    }
}
