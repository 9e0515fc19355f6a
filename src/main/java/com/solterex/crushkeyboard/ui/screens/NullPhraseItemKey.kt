/*
 * Key function that returns null for every phrase, whatever it holds.
 */
package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.Phrase

private object NullPhraseItemKey : (Phrase) -> Any? {
  override fun invoke(phrase: Phrase): Any? = null
}
