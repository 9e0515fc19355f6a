package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.Persona

// Maps an item index to the content type computed for the persona at that index.
class PersonaListItemContentType(
    private val contentType: (Persona) -> Any?,
    private val items: List<Persona>,
) : (Int) -> Any? {
    /**
     * Unlike the key, the content type may be null; out-of-range indexes throw.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
