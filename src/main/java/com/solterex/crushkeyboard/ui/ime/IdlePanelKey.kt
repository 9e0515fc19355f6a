package com.solterex.crushkeyboard.ui.ime

/** Maps an index to the key of the item at that index. */
class IdlePanelKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must index into items, or the list access throws.
     */
    override fun invoke(i: Int) = key(items[i])
}
