/*
 * Holds one reply result as immutable data with no logic of its own.
 */
package com.solterex.crushkeyboard.data

/**
 * Only herStyle has a default, an empty map; every other field must be given.
 */
data class ReplyResult(
    val strategy: String,
    val mood: String,
    val moodHint: String,
    val candidates: List<Candidate>,
    val followupPositive: String,
    val followupVague: String,
    val followupReject: String,
    val boundary: String,
    val source: String,
    val herStyle: Map<String, Int> = emptyMap(),
)
