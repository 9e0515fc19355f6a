package com.solterex.crushkeyboard.ui.screens

import com.solterex.crushkeyboard.data.Persona

// Maps an item index to the key computed for the persona at that index.
class PersonaListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Persona>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and key must never return null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
