package com.solterex.crushkeyboard.ui.screens

/**
 * Index adapter for content type; the index must lie within items.
 */
class StringItemsContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Gives the content type of the item at index [i].
     */
    override operator fun invoke(i: Int) =
        contentType(items[i])
}
