/*
 * Holds one suggested next step. Every field defaults to empty, so callers can set only the parts
 * they have.
 */
package com.solterex.crushkeyboard.data

data class NextMove(
    val phase: String = "",
    val stuckAt: String = "",
    val nextAction: String = "",
    val timing: String = "",
    val why: String = "",
    val avoid: List<String> = emptyList(),
    val onlinePlan: List<String> = emptyList(),
    val signals: List<String> = emptyList(),
    val progressBar: String = "",
    val source: String = ""
)
