/*
 * Asks the coach endpoint a question with its topic and recent coach history, plus optional
 * persona, session and profile context, and returns the answer paired with its source, each empty
 * when absent.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.coachChat(ctx: Context, question: String, topic: String, history: List<CoachMsg>,
                      personaId: String, sessionId: String, herProfile: String): Pair<String, String> {
    val hist = JSONArray()
    // Only the last 8 turns go out, so with 20 turns the server sees turns 13 through 20.
    for (m in history.takeLast(8)) { hist.put(JSONObject().apply { put("role", m.role); put("text", m.text) }) }
    val body = JSONObject().apply {
        put("user", ApiClient.deviceId(ctx)); put("question", question); put("topic", topic); put("history", hist)
        // Blank ids and a blank profile are left out of the body rather than sent empty, and the
        // profile is cut to its first 3000 characters.
        if (personaId.isNotBlank()) put("persona_id", personaId)
        if (sessionId.isNotBlank()) put("session_id", sessionId)
        if (herProfile.isNotBlank()) put("profile", herProfile.take(3000))
    }
    val resp = JSONObject(ApiClient.raw("/v1/coach/chat", "POST", body))
    return resp.optString("answer", "") to resp.optString("source", "")
}
