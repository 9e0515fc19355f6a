package com.solterex.crushkeyboard.ui.screens

// Returns null for every item.
object PersonaDetailNullKey : Function1<Any?, Void?> {
    /**
     * Void? holds no value but null, so this returns null whatever the item.
     */
    override fun invoke(item: Any?): Void? = null
}
