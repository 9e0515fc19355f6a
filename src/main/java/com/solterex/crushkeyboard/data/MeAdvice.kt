/*
 * Holds a profile assessment as a flat value and converts it to and from a nested JSON shape.
 * toJson groups the headline and bio fields under "rewrite" and the photo fields under "looks",
 * and fromJson reads the same keys back from those nested objects. The two methods must change
 * together, or values will not survive a round trip.
 */
package com.solterex.crushkeyboard.data

import org.json.JSONArray
import org.json.JSONObject

/** "Me" advice, read from and written back to JSON. */
data class MeAdvice(
    val positioning: String = "",
    val archetype: String = "",
    val strengths: List<String> = emptyList(),
    val gaps: List<String> = emptyList(),
    val risks: List<String> = emptyList(),
    val headline: String = "",
    val headlineWhy: String = "",
    val bio: String = "",
    val bioWhy: String = "",
    val photoVerdict: String = "",
    val photoFix: List<String> = emptyList(),
    val tips: List<String> = emptyList(),
    val targetFit: String = "",
    val source: String = "",
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("positioning", positioning)
        put("archetype", archetype)
        put("strengths", JSONArray(strengths))
        put("gaps", JSONArray(gaps))
        put("risks", JSONArray(risks))
        // Keys here are snake_case while the properties are camelCase; fromJson looks up these
        // exact names.
        put("rewrite", JSONObject().apply {
            put("headline", headline); put("headline_why", headlineWhy)
            put("bio", bio); put("bio_why", bioWhy)
        })
        put("looks", JSONObject().apply { put("verdict", photoVerdict); put("fix", JSONArray(photoFix)) })
        put("tips", JSONArray(tips))
        put("target_fit", targetFit)
        put("source", source)
    }

    companion object {
        fun fromJson(o: JSONObject): MeAdvice {
            // A missing or non-object "rewrite" or "looks" becomes an empty object, so each
            // optString below falls back to "" without null checks.
            val rw = o.optJSONObject("rewrite") ?: JSONObject()
            val lk = o.optJSONObject("looks") ?: JSONObject()
            return MeAdvice(
                positioning = o.optString("positioning", ""),
                archetype = o.optString("archetype", ""),
                strengths = o.optJSONArray("strengths").jsonStrList(),
                gaps = o.optJSONArray("gaps").jsonStrList(),
                risks = o.optJSONArray("risks").jsonStrList(),
                headline = rw.optString("headline", ""),
                headlineWhy = rw.optString("headline_why", ""),
                bio = rw.optString("bio", ""),
                bioWhy = rw.optString("bio_why", ""),
                photoVerdict = lk.optString("verdict", ""),
                photoFix = lk.optJSONArray("fix").jsonStrList(),
                tips = o.optJSONArray("tips").jsonStrList(),
                targetFit = o.optString("target_fit", ""),
                source = o.optString("source", ""),
            )
        }
    }
}
