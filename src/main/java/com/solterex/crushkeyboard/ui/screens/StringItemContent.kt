/*
 * Draws scene chips for lazy rows, chosen by index. A library chip is selected when it matches the
 * view model's library scene; tapping it clears the search query, then reloads the library. A
 * reply chip is selected when it matches the reply scene, and tapping it only sets that scene.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solterex.crushkeyboard.ui.components.PillChip
import com.solterex.crushkeyboard.vm.MainViewModel

private class StringItemContent(
  private val items: List<String>,
  private val vm: MainViewModel,
  private val query: MutableState<String>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val s = items[index]
    PillChip(
      text = s.ifEmpty { "全部" },
      selected = vm.libraryScene == s,
      onClick = { query.value = ""; vm.loadLibrary(s) }
    )
  }
}

class ReplySceneItemContent(
    private val items: List<String>,
    private val vm: MainViewModel,
) {
    /**
     * Draws the scene chip at index [i]; tapping it selects that scene.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val s = items[i]
        PillChip(
            s,
            vm.replyScene == s,
            { vm.replyScene = s },
        )
    }
}
