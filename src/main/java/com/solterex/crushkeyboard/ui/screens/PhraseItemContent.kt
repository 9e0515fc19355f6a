/*
 * Draws one phrase row of a lazy list, chosen by index. A row shows as copied while the shared
 * copiedId equals its phrase id. Tapping the row copies the phrase text to the clipboard and sets
 * copiedId to that id.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.solterex.crushkeyboard.data.Phrase

private class PhraseItemContent(
  private val items: List<Phrase>,
  private val clipboard: ClipboardManager,
  private val copiedId: MutableState<Int>
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val p = items[index]
    PhraseRow(
      phrase = p,
      copied = copiedId.value == p.id,
      onClick = {
        clipboard.setText(AnnotatedString(p.text))
        copiedId.value = p.id
      }
    )
  }
}
