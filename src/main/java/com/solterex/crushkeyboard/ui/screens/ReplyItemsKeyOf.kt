package com.solterex.crushkeyboard.ui.screens

/**
 * Turns an item-based key function into an index lookup; an index outside items throws.
 */
class ReplyItemsKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Gives the key of the item at index [i].
     */
    override operator fun invoke(i: Int) =
        key(items[i])
}
