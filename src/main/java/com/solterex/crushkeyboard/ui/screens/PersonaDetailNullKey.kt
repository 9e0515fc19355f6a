package com.solterex.crushkeyboard.ui.screens

// Returns null for every item.
object PersonaDetailNullKey : (Any?) -> Nothing? {
    /**
     * Nothing? holds no value but null, so this returns null whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
