package com.solterex.crushkeyboard.ui.ime

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Spacebar long-press: after a hold enters cursor mode and shows the preview callout. */
internal suspend fun armCursorMode(
    holder: KeyPreviewState?,
    cx: Float,
    cy: Float,
    cursorMode: MutableState<Boolean>,
) {
    // Cancelling during this 380 ms hold leaves cursor mode off and shows no callout.
    delay(380L)
    cursorMode.value = true
    holder?.press("◀ ▮ ▶", cx, cy)
}
