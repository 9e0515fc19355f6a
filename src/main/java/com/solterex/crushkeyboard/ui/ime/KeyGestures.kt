package com.solterex.crushkeyboard.ui.ime

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Per-key gesture loop. Handles press feedback, the preview callout, tap on release,
 * long-press actions and alternates, and key auto-repeat.
 */
@Suppress("CyclomaticComplexMethod")
internal suspend fun CoroutineScope.keyGestures(
    pointerInput: PointerInputScope,
    haptic: HapticFeedback,
    holder: KeyPreviewState?,
    preview: String,
    repeatable: Boolean,
    holdAction: (() -> Unit)?,
    alt: List<String>,
    onTap: () -> Unit,
    pressed: MutableState<Boolean>,
    bounds: MutableState<Rect>,
    onAlt: ((String) -> Unit)?,
) {
    pointerInput.awaitEachGesture {
        // Accept the down even if another handler already consumed it, so every press registers.
        awaitFirstDown(requireUnconsumed = false)
        pressed.value = true
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove) // soft tick
        // Show the preview callout above the key, relative to the preview root.
        val rx = bounds.value.center.x - (holder?.rootX ?: 0f)
        val ry = bounds.value.top - (holder?.rootY ?: 0f)
        holder?.press(preview, rx, ry)
        // Set by the repeat or long-press job once it acts, so the release adds no extra tap.
        var consumed = false
        val repeatJob =
            if (repeatable) {
                launch {
                    delay(380L)
                    consumed = true
                    // n counts repeats: 90 ms gaps after repeats 1–4, 45 ms after 5–19, then 22
                    // ms.
                    var n = 0
                    while (isActive) {
                        onTap()
                        n++
                        // Repeat speeds up the longer the key is held.
                        delay(if (n < 5) 90L else if (n < 20) 45L else 22L)
                    }
                }
            } else {
                null
            }
        val timedJob =
            when {
                holdAction != null ->
                    launch {
                        delay(380L) // long-press while still held
                        if (pressed.value) {
                            holdAction()
                            consumed = true
                        }
                    }
                alt.isNotEmpty() ->
                    launch {
                        delay(380L)
                        if (pressed.value) {
                            consumed = true
                            // Without onAlt, even a single alternate opens the popup.
                            if (onAlt != null && alt.size == 1) {
                                holder?.close()
                                onAlt(alt[0]) // single-alt: inserted directly
                            } else {
                                holder?.openSymbols(alt, rx, ry) // multi-alt: open the popup
                            }
                        }
                    }
                else -> null
            }
        // Wait for release or cancellation.
        val up = waitForUpOrCancellation()
        // Cancel before clearing pressed so no timed action fires after release.
        repeatJob?.cancel()
        timedJob?.cancel()
        pressed.value = false
        // Keep the preview open while a symbol popup is showing.
        if (holder?.symbols.isNullOrEmpty()) holder?.close()
        // up is null when the gesture was cancelled, so no tap is sent.
        if (up != null && !consumed) {
            onTap() // plain tap
        }
    }
}
