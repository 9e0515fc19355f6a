package com.solterex.crushkeyboard.ui.screens

// Default per-item value for the session list: every item maps to null.
object SessionListItemsNullKey : (Any?) -> Nothing? {
    /**
     * The object holds no state, so one instance serves every list and call.
     */
    override fun invoke(it: Any?): Nothing? = null
}
