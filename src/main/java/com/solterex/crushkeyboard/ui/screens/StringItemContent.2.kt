package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solterex.crushkeyboard.ui.components.PillChip
import com.solterex.crushkeyboard.vm.MainViewModel

class StringItemContent(
    private val items: List<String>,
    private val vm: MainViewModel,
) {
    /**
     * Draws the scene chip at index [i]; tapping it selects that scene.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = this.items[i]
        // The chip counts as selected only when its text equals the current scene exactly.
        PillChip(
            s,
            this@StringItemContent.vm.replyScene == s,
            { this@StringItemContent.vm.replyScene = s },
        )
    }
}
