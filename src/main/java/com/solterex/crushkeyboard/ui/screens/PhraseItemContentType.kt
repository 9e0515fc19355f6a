package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.Phrase

/**
 * Looks up the content type by index; index must lie within items.
 */
private class PhraseItemContentType(
  private val contentType: (Phrase) -> Any?,
  private val items: List<Phrase>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
