/*
 * Maps an index to its string's key; the index must be in range.
 */
package com.solterex.crushkeyboard.ui.screens

private class StringItemKey(
  private val key: (String) -> Any,
  private val items: List<String>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
