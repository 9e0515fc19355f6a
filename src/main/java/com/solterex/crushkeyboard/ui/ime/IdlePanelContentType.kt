package com.solterex.crushkeyboard.ui.ime

/** Maps an index to the content type of the item at that index. */
class IdlePanelContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must index into items, or the list access throws.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
