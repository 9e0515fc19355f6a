package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.Phrase

/**
 * Looks up the content type by index; p1 must index into items.
 */
private class PhraseItemContentType(
  private val contentType: (Phrase) -> Any?,
  private val items: List<Phrase>
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
