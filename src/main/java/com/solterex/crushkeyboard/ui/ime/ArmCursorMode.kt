package com.solterex.crushkeyboard.ui.ime

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** Spacebar long-press: after a hold enters cursor mode and shows the preview callout. */
internal suspend fun armCursorMode(
    inCursor: Ref.BooleanRef,
    holder: KeyPreviewState?,
    cx: Float,
    cy: Float,
    cursorMode: MutableState<Boolean>,
) {
    // Cancelling during this 380 ms hold leaves both cursor flags unset and shows no callout.
    delay(380L)
    inCursor.element = true
    cursorMode.value = true
    holder?.press("◀ ▮ ▶", cx, cy)
}
