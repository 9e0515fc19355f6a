package com.solterex.crushkeyboard.ui.ime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 按键「自定义 popup」的显示数据，只持有预览层需要的状态。
class KeyPreviewState {
    var visible by mutableStateOf(false)
    var text by mutableStateOf("")        // 按下时：该键字符
    var symbols by mutableStateOf<List<String>>(emptyList())   // 展开时：各 label
    var actionMode by mutableStateOf(false)   // 展开时：是否为动作模式
    var activeAction by mutableStateOf(-1) // 动作模式下当前选中格，-1 为无
    var anchorX by mutableFloatStateOf(0f)  // 锚点 X
    var anchorY by mutableFloatStateOf(0f)  // 锚点 Y
    var rootX by mutableFloatStateOf(0f)
    var rootY by mutableFloatStateOf(0f)
    var rootW by mutableFloatStateOf(0f)
    var rootH by mutableFloatStateOf(0f)
    var content by mutableStateOf<(@Composable () -> Unit)?>(null)   // 自定义内容（如空格键的 ◀ ▶），画在预览层左上角

    // 显示自定义内容，直到 close
    fun show(block: @Composable () -> Unit) { content = block; visible = true }

    // 按下：显示「自身 label」预览
    fun press(label: String, x: Float, y: Float) {
        // Clears symbols, action mode and custom content so a plain one-label preview replaces any open list.
        text = label; symbols = emptyList(); actionMode = false; content = null; anchorX = x; anchorY = y; visible = true
    }

    // 展开：一次性给全一组 label；空列表时不展开。
    fun openSymbols(list: List<String>, x: Float, y: Float) {
        // An empty list returns early, leaving the current preview as it was.
        if (list.isEmpty()) return
        symbols = list; actionMode = false; activeAction = -1; anchorX = x; anchorY = y; visible = true
    }

    // 展开（动作模式）：带当前选中格 active；空列表时不展开。
    fun openActions(list: List<String>, active: Int, x: Float, y: Float) {
        if (list.isEmpty()) return
        // active indexes into symbols; -1 marks no selected cell.
        symbols = list; actionMode = true; activeAction = active; anchorX = x; anchorY = y; visible = true
    }

    /**
     * Text and anchors are kept; only visibility, the list state and custom content reset.
     */
    fun close() { visible = false; symbols = emptyList(); actionMode = false; activeAction = -1; content = null }
}
