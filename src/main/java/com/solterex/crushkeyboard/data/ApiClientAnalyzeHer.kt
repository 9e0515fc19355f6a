/*
 * Posts the device id, the persona and at most its last 40 chat messages, oldest first, to the
 * analyze endpoint. It then builds a HerProfile from the reply's profile object. Request and parse
 * errors are not caught and reach the caller.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.analyzeHer(ctx: Context, persona: Persona, history: List<ChatMsg>): HerProfile {
    val hist = JSONArray()
    for (m in history.takeLast(40)) { hist.put(JSONObject().apply { put("role", m.role); put("text", m.text) }) }
    val body = JSONObject().apply {
        put("user", ApiClient.deviceId(ctx)); put("id", persona.id)
        put("persona", persona.toJson()); put("history", hist)
    }
    val resp = JSONObject(ApiClient.raw("/v1/personas/analyze", "POST", body))
    return HerProfile.fromJson(resp.optJSONObject("profile"))
}
