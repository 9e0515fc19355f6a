/*
 * Lists the keyboard height steps, each with a display label, a row height and matching letter and
 * switch-key font sizes.
 */
package com.solterex.crushkeyboard.ui.ime

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 键盘高度 size档（只决定尺寸）。默认"标准"：rowH 60 / letter 22。
enum class KbSize(val label: String, val rowH: Dp) {
    /**
     * KbSizeStore saves the constant name, not the label.
     */
    COMPACT("紧凑", 48.dp),
    NORMAL("标准", 60.dp),
    TALL("较高", 64.dp),
    HUGE("超大", 70.dp);

    // 字号单一来源：KbMetrics.of(size) 据此按 size 缩放字母与切换键文本。
    val letter: TextUnit get() = when (this) { COMPACT -> 20.sp; NORMAL -> 22.sp; TALL -> 24.sp; HUGE -> 26.sp }
    val symbol: TextUnit get() = when (this) { COMPACT -> 13.5.sp; NORMAL -> 15.sp; TALL -> 16.sp; HUGE -> 17.5.sp }
}
