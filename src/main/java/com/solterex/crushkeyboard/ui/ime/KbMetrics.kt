/*
 * Holds the layout sizes the keyboard composables read from LocalKbMetrics; only row height and
 * the two font sizes change with KbSize, while the gaps, radius and paddings stay fixed.
 */
package com.solterex.crushkeyboard.ui.ime

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

// 布局参数，按键盘高度 size档整体缩放。默认值=标准档，of(size) 用于键盘按 size 重建。
data class KbMetrics(
    val rowH: Dp = KbSize.NORMAL.rowH,
    val gapH: Dp = 7.dp,
    val gapV: Dp = 8.dp,
    val radius: Dp = 9.dp,
    val letter: TextUnit = KbSize.NORMAL.letter,  // 字母键字号，按 size 缩放
    val symbol: TextUnit = KbSize.NORMAL.symbol,   // 切换键字号，按 size 缩放
    // 键面距两侧键盘边的外缩。
    val sidePad: Dp = 5.dp,
) {
    companion object {
        // 第2行左右缩进，与 size 无关
        val ROW2_INSET = 25.dp
        /**
         * Example: of(TALL) gives rowH 64dp, letter 24sp and symbol 16sp.
         */
        fun of(size: KbSize) = KbMetrics(rowH = size.rowH, letter = size.letter, symbol = size.symbol)
    }
}

/**
 * The default KbMetrics() equals of(NORMAL).
 */
val LocalKbMetrics: ProvidableCompositionLocal<KbMetrics> = staticCompositionLocalOf { KbMetrics() }
