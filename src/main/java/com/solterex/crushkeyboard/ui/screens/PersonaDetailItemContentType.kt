package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.ChatMsg

// Maps an item index to the content type computed for the chat message at that index.
class PersonaDetailItemContentType(
    private val contentType: (ChatMsg) -> Any?,
    private val items: List<ChatMsg>,
) : (Int) -> Any? {
    /**
     * Unlike the key, the content type may be null; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
