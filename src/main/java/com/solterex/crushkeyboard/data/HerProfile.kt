/*
 * Holds a structured profile of one person and converts it to and from a JSON object. toJson
 * writes every field under a fixed key, and fromJson reads those same keys back. Anything absent
 * on reading becomes an empty string, zero or an empty list, so a round trip keeps every value
 * except blank list entries, which the reader drops.
 */
package com.solterex.crushkeyboard.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * HerProfile — the "what we know about her" artifact, serialized to and from JSON.
 */
data class HerProfile(
    val who: String = "",
    val values: List<String> = emptyList(),
    val interests: List<String> = emptyList(),
    val tone: String = "",
    val pace: String = "",
    val warmth: Int = 0,
    val initiative: Int = 0,
    val openness: Int = 0,
    val stageGuess: String = "",
    val greenFlags: List<String> = emptyList(),
    val redFlags: List<String> = emptyList(),
    val pending: List<String> = emptyList(),
    val nextSafeTopic: String = "",
    val avoid: List<String> = emptyList(),
    val source: String = "",
) {
    /**
     * Checks only who, values, interests and pace, so a profile holding just tone = "playful" or
     * warmth = 3 still reports empty.
     */
    val empty: Boolean get() = who.isBlank() && values.isEmpty() && interests.isEmpty() && pace.isBlank()

    fun toJson(): JSONObject = JSONObject().apply {
        put("who", who)
        put("values", JSONArray(values))
        put("interests", JSONArray(interests))
        put("tone", tone)
        put("pace", pace)
        put("warmth", warmth)
        put("initiative", initiative)
        put("openness", openness)
        // Multi-word fields use snake_case keys, and fromJson must read the identical names, or
        // those values fall back to their defaults.
        put("stage_guess", stageGuess)
        put("green_flags", JSONArray(greenFlags))
        put("red_flags", JSONArray(redFlags))
        put("pending", JSONArray(pending))
        put("next_safe_topic", nextSafeTopic)
        put("avoid", JSONArray(avoid))
        put("source", source)
    }

    companion object {
        fun fromJson(o: JSONObject?): HerProfile {
            // A null object yields the all-default profile, whose empty flag is true.
            if (o == null) return HerProfile()
            return HerProfile(
                who = o.optString("who", ""),
                values = o.stringList("values"),
                interests = o.stringList("interests"),
                tone = o.optString("tone", ""),
                pace = o.optString("pace", ""),
                warmth = o.optInt("warmth", 0),
                initiative = o.optInt("initiative", 0),
                openness = o.optInt("openness", 0),
                stageGuess = o.optString("stage_guess", ""),
                greenFlags = o.stringList("green_flags"),
                redFlags = o.stringList("red_flags"),
                pending = o.stringList("pending"),
                nextSafeTopic = o.optString("next_safe_topic", ""),
                avoid = o.stringList("avoid"),
                source = o.optString("source", ""),
            )
        }

        // Reads a JSON array of strings, dropping blank entries; missing key yields an empty list.
        private fun JSONObject.stringList(key: String): List<String> {
            val arr = optJSONArray(key) ?: return emptyList()
            // Entries are read by index with an empty fallback, so a missing element becomes blank
            // and is then dropped; for example ["a", "", "b"] gives [a, b].
            return (0 until arr.length()).map { arr.optString(it, "") }.filter { it.isNotBlank() }
        }
    }
}
