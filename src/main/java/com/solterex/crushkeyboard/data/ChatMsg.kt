/*
 * Immutable message record holding a timestamp, a role string and text, compared by value.
 */
package com.solterex.crushkeyboard.data

data class ChatMsg(val ts: Long, val role: String, val text: String)
