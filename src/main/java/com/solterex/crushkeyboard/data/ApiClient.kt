package com.solterex.crushkeyboard.data

import org.json.JSONArray

/**
 * A null array gives an empty list; blank entries are dropped, so positions shift.
 */
internal fun JSONArray?.jsonStrList(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).map { optString(it, "") }.filter { it.isNotBlank() }
