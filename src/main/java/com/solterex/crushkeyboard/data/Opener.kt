/*
 * Holds one opening message together with its explanation fields.
 */
package com.solterex.crushkeyboard.data

data class Opener(
    val text: String,
    val why: String,
    val angle: String,
    val risk: String,
    val firstReplyHint: String
)
