/*
 * Asks the backend to summarize a chat history for a persona, and returns an empty string on any
 * failure instead of throwing.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.summarize(ctx: Context, persona: Persona, history: List<ChatMsg>): String = with(ApiClient) {
    try {
        // Each message becomes an object with its role and text, in the history's order.
        val h = JSONArray().also { arr -> history.forEach { arr.put(JSONObject().put("role", it.role).put("text", it.text)) } }
        val body = JSONObject().apply {
            put("user", deviceId(ctx))
            put("persona", persona.toJson())
            put("history", h)
        }
        // A missing summary field also gives an empty string.
        JSONObject(raw("/v1/summarize", "POST", body)).optString("summary", "")
    } catch (e: Exception) {
        Log.w("CrushApi", "summarize failed", e)
        ""
    }
}
