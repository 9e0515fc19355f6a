package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.ChatMsg

// Maps an item index to the key computed for the chat message at that index.
class PersonaDetailItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ChatMsg>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and key must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
