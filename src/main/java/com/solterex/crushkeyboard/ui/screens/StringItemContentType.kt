package com.solterex.crushkeyboard.ui.screens

/**
 * Looks up the content type by index; p1 must index into items.
 */
private class StringItemContentType(
  private val contentType: (String) -> Any?,
  private val items: List<String>
) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
