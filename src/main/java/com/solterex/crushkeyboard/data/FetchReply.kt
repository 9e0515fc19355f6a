/*
 * Requests reply candidates for an incoming message. The body carries the message, device id,
 * scene, style, profile and avoided lines, and adds persona data only when the persona is named.
 * The reply is parsed on the IO dispatcher into candidates, follow-ups and a style score map.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.getReply(ctx: Context, message: String, scene: String, style: String,
                               profile: String, persona: Persona?, history: List<ChatMsg>,
                               avoid: List<String> = emptyList()): ReplyResult = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("message", message); put("user", ApiClient.deviceId(ctx))
        put("context", JSONObject().apply {
            put("scene", scene); put("style", style); put("profile", profile)
        })
        // Only the first 6 avoided entries are sent, and an empty list omits the key.
        if (avoid.isNotEmpty()) put("avoid", JSONArray(avoid.take(6)))
        // Without a named persona, no history is sent, even when history is non-empty.
        if (persona != null && persona.name.isNotBlank()) {
            put("persona_id", persona.id)
            put("persona", persona.toJson())
            put("history", JSONArray().apply {
                // 短期记忆：最近 8 条
                for (m in history.takeLast(8)) put(JSONObject().apply {
                    put("role", m.role); put("text", m.text) })
            })
        }
    }
    val j = JSONObject(ApiClient.raw("/v1/reply", "POST", body))
    // A missing followup object falls back to an empty one, so all three follow-up strings become
    // empty instead of failing.
    val fu = j.optJSONObject("followup") ?: JSONObject()
    // Each key of her_style maps to its integer value, with 0 where it cannot be read as an int; a
    // missing object gives an empty map.
    val hs = j.optJSONObject("her_style")
    ReplyResult(
        strategy = j.optString("strategy", "承接"),
        mood = j.optString("mood", ""),
        moodHint = j.optString("mood_hint", ""),
        candidates = ApiClient.toObjList(j.optJSONArray("candidates")).map { o ->
            Candidate(o.optString("text", ""), o.optString("style", "稳健"),
                o.optInt("eq_score", 0), o.optString("timing", ""), o.optString("risk", ""),
                o.optString("reaction", ""))
        },
        followupPositive = fu.optString("positive", ""),
        followupVague = fu.optString("vague", ""),
        followupReject = fu.optString("reject", ""),
        boundary = j.optString("boundary", ""),
        source = j.optString("source", ""),
        herStyle = hs?.keys()?.asSequence()?.associate { it to hs.optInt(it, 0) } ?: emptyMap())
}
