/*
 * Bundles the generated openers with the name, a hasMe flag and their source.
 */
package com.solterex.crushkeyboard.data

data class OpenerResult(
    val openers: List<Opener>,
    val herName: String,
    val hasMe: Boolean,
    val source: String
)
