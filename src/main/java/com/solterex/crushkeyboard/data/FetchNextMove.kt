/*
 * Asks the server for the next step with one persona. The device id, the persona's id and JSON,
 * and recent chat history are posted on the IO dispatcher. Each reply field is read with a
 * default, so a missing key becomes an empty string.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.nextMove(ctx: Context, persona: Persona, history: List<ChatMsg>): NextMove =
    withContext(Dispatchers.IO) {
        val hist = JSONArray().apply {
            // Only the last 12 messages are sent, in their original order; with 30 in history,
            // messages 19 through 30 go.
            for (m in history.takeLast(12)) put(JSONObject().apply {
                put("role", m.role); put("text", m.text) })
        }
        val body = JSONObject().apply {
            put("user", ApiClient.deviceId(ctx))
            put("id", persona.id); put("persona", persona.toJson()); put("history", hist)
        }
        val j = JSONObject(ApiClient.raw("/v1/nextmove", "POST", body))
        NextMove(
            phase = j.optString("phase", ""),
            stuckAt = j.optString("stuck_at", ""),
            nextAction = j.optString("next_action", ""),
            timing = j.optString("timing", ""),
            why = j.optString("why", ""),
            avoid = j.optJSONArray("avoid").jsonStrList(),
            onlinePlan = j.optJSONArray("online_plan").jsonStrList(),
            signals = j.optJSONArray("signals").jsonStrList(),
            progressBar = j.optString("progress_bar", ""),
            source = j.optString("source", ""))
    }
