package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solterex.crushkeyboard.data.ChatMsg

// Item content for the chat message list: one bubble per message.
class PersonaDetailItemContent(
    private val items: List<ChatMsg>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws before any bubble is drawn.
        val m = items[index]
        Bubble(m)
    }
}
