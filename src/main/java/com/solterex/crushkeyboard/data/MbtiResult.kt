/*
 * Pairs a type string with an accompanying advice text.
 */
package com.solterex.crushkeyboard.data

data class MbtiResult(val type: String, val advice: String)
