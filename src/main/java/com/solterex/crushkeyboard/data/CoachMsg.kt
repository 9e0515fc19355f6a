/*
 * Message record whose ts defaults to construction time and whose source defaults to empty.
 */
package com.solterex.crushkeyboard.data

data class CoachMsg(val role: String, val text: String, val ts: Long = System.currentTimeMillis(), val source: String = "")
