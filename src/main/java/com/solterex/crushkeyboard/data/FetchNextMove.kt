package com.solterex.crushkeyboard.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.nextMove(history: List<ChatMsg>, ctx: Context, persona: Persona): NextMove =
    withContext(Dispatchers.IO) {
        val hist = JSONArray().apply {
            // Only the last 12 messages are sent; getReply sends the last 8.
            for (m in history.takeLast(12)) put(JSONObject().apply {
                put("role", m.role); put("text", m.text) })
        }
        val body = JSONObject().apply {
            put("user", ApiClient.deviceId(ctx))
            // Unlike getReply, the persona and history are sent here even when the persona name is
            // blank.
            put("id", persona.id); put("persona", persona.toJson()); put("history", hist)
        }
        val j = JSONObject(ApiClient.raw("/v1/nextmove", "POST", body))
        // Missing string fields fall back to empty strings.
        NextMove(
            phase = j.optString("phase", ""),
            stuck_at = j.optString("stuck_at", ""),
            next_action = j.optString("next_action", ""),
            timing = j.optString("timing", ""),
            why = j.optString("why", ""),
            avoid = jsonStrList(j.optJSONArray("avoid")),
            online_plan = jsonStrList(j.optJSONArray("online_plan")),
            signals = jsonStrList(j.optJSONArray("signals")),
            progress_bar = j.optString("progress_bar", ""),
            source = j.optString("source", ""))
    }
