/*
 * Maps every string item to a null key, whatever its text.
 */
package com.solterex.crushkeyboard.ui.screens

private object NullStringItemKey : (String) -> Any? {
  override fun invoke(item: String): Any? = null
}
