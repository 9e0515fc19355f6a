/*
 * Draws the chat row at an index as a ChatBubble.
 */
package com.solterex.crushkeyboard.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.solterex.crushkeyboard.data.CoachMsg

class ChatViewItemContent(
    private val items: List<Any?>,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a CoachMsg, or this cast throws ClassCastException.
        val m = items[index] as CoachMsg
        ChatBubble(m, ctx)
    }
}
