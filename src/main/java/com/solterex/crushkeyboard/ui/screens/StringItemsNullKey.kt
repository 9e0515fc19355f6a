package com.solterex.crushkeyboard.ui.screens

/**
 * Key function that ignores its item and always returns null.
 */
object StringItemsNullKey : (Any?) -> Any? {
    /**
     * Gives no key for any item.
     */
    override operator fun invoke(item: Any?) = null
}
