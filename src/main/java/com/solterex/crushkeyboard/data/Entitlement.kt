package com.solterex.crushkeyboard.data

/**
 * Internal account state.
 */
data class Entitlement(
    val pro: Boolean = false,
    val freeDaily: Int = 10,
    val usedToday: Int = 0,
    val remaining: Int = 10,
)
