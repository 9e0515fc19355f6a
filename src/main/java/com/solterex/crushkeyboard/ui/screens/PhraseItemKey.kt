/*
 * Turns a list index into that phrase's key; the index must lie within items.
 */
package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.Phrase

private class PhraseItemKey(
  private val key: (Phrase) -> Any,
  private val items: List<Phrase>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
