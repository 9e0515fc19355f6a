/*
 * Value type: text plus style, timing and risk strings, an integer eqScore, and an optional
 * reaction.
 */
package com.solterex.crushkeyboard.data

data class Candidate(
    val text: String,
    val style: String,
    val eqScore: Int,
    val timing: String,
    val risk: String,
    val reaction: String = ""
)
