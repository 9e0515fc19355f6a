/*
 * Pairs an intent label with an integer probability value.
 */
package com.solterex.crushkeyboard.data

data class IntentProb(val intent: String, val probability: Int)
