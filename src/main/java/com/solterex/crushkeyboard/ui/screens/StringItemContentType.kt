package com.solterex.crushkeyboard.ui.screens

/**
 * Looks up the content type by index; index must lie within items.
 */
private class StringItemContentType(
  private val contentType: (String) -> Any?,
  private val items: List<String>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
