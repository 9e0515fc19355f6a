/*
 * Turns each touch on the space key into either a single tap or step-by-step cursor movement. Each
 * gesture runs inside awaitEachGesture, while a coroutine launched beside it arms cursor mode
 * after a delay and shows an arrow hint through the preview holder. The gesture loop and that
 * coroutine share the armed flag, and the caller's isPressed, cursorMode and keyBounds states are
 * read or written once per gesture.
 */
package com.solterex.crushkeyboard.ui.ime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Spacebar pointer handling: [spaceKeyPointerInput] owns the gesture loop (down / cursor-drag / up)
 * and launches the hold-to-arm-cursor phase beside it, which switches to cursor mode and shows a
 * ◀ / ▶ hint on the label overlay.
 */

/** How long the space key must be held before drag-to-move-cursor mode arms. */
internal const val CURSOR_ARM_DELAY_MS = 150L

/**
 * Handles each gesture on the space key: a plain tap fires [onTap]; holding arms cursor mode, after
 * which every [step] px of horizontal drag moves the cursor one position via [onCursorStep]
 * (`true` = forward, `false` = back).
 */
internal suspend fun PointerInputScope.spaceKeyPointerInput(
    haptic: HapticFeedback,
    holder: KeyPreviewState?,
    step: Float,
    onCursorStep: (Boolean) -> Unit,
    onTap: () -> Unit,
    isPressed: MutableState<Boolean>,
    keyBounds: MutableState<Rect>,
    cursorMode: MutableState<Boolean>,
) {
    // coroutineScope gives launch a scope for the arm job, so that job runs alongside the gesture
    // loop.
    coroutineScope {
        awaitEachGesture {
            // Setting requireUnconsumed to false lets a press start even if another handler has
            // already consumed the down event.
            val downEvent = awaitFirstDown(requireUnconsumed = false)
            isPressed.value = true
            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)

            // Key position relative to the preview overlay's root.
            val keyCenterX = keyBounds.value.center.x - (holder?.rootX ?: 0f)
            val keyTopY = keyBounds.value.top - (holder?.rootY ?: 0f)
            var armed = false
            // Cancelled on release, so it only arms while the finger is still down.
            val armJob = launch {
                delay(CURSOR_ARM_DELAY_MS)
                armed = true
                cursorMode.value = true
                holder?.show {
                    // The translation puts the hint at the key's horizontal center and top edge,
                    // and the offset lifts it a further 6 dp.
                    Box(Modifier.graphicsLayer(translationX = keyCenterX, translationY = keyTopY).offset(y = (-6).dp), contentAlignment = Alignment.BottomCenter) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CandidateText("◀"); CandidateText("▶")
                        }
                    }
                }
            }
            // Holds drag distance that has not yet been turned into cursor steps.
            var accumDx = 0f
            var didMoveCursor = false
            var isTap = true

            var event = awaitPointerEvent()
            while (true) {
                // Only the finger that started the gesture is tracked, and the gesture ends when
                // that finger lifts or leaves the event.
                val change = event.changes.firstOrNull { it.id == downEvent.id }
                if (change == null || !change.pressed) break
                if (armed) {
                    accumDx += change.position.x - change.previousPosition.x
                    // Whole steps are emitted and the remainder is kept; with step 20 and accumDx
                    // 45, two forward steps fire and 5 carries over.
                    while (accumDx >= step) { onCursorStep(true); accumDx -= step; didMoveCursor = true }
                    while (accumDx <= -step) { onCursorStep(false); accumDx += step; didMoveCursor = true }
                } else if ((change.position - downEvent.position).getDistance() > viewConfiguration.touchSlop) {
                    isTap = false
                }
                change.consume()
                event = awaitPointerEvent()
            }

            // Cancelling first stops a pending arm, so a short press does not switch to cursor
            // mode after release.
            armJob.cancel()
            val wasArmed = armed
            isPressed.value = false
            cursorMode.value = false
            holder?.close()

            // Any armed hold, even one with no movement, suppresses the tap.
            if (!wasArmed && !didMoveCursor && isTap) onTap()
        }
    }
}
