/*
 * Sends the given text together with deviceId(ctx) to the analyze endpoint through the client's
 * raw call, and maps the JSON reply field by field into AnalyzeResult. Every field is read with an
 * opt getter, so a missing key becomes 0, an empty string or an empty list instead of an error.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import org.json.JSONObject

/**
 * 行为判读的结果：riskLevel 0–10，intents 按概率（整数百分比）给出。
 */
data class AnalyzeResult(
    val riskLevel: Int = 0,
    val emotion: String = "",
    val emergencyReason: String = "",
    val signals: List<String> = emptyList(),
    val intents: List<IntentProb> = emptyList(),
    val actions: List<String> = emptyList(),
    val avoid: List<String> = emptyList(),
    val replies: List<String> = emptyList(),
)

/**
 * Exceptions from raw are not caught here. A reply that is not a JSON object makes the JSONObject
 * constructor throw JSONException to the caller.
 */
suspend fun ApiClient.analyze(ctx: Context, text: String): AnalyzeResult {
    val body = JSONObject().apply { put("text", text); put("user", deviceId(ctx)) }
    val j = JSONObject(raw("/v1/analyze", "POST", body))
    return AnalyzeResult(
        riskLevel = j.optInt("risk_level", 0),
        emotion = j.optString("emotion", ""),
        emergencyReason = j.optString("emergency_reason", ""),
        signals = toStringList(j.optJSONArray("signals")),
        intents = toObjList(j.optJSONArray("intents")).map { IntentProb(it.optString("intent", ""), it.optInt("probability", 0)) },
        actions = toStringList(j.optJSONArray("actions")),
        avoid = toStringList(j.optJSONArray("avoid")),
        replies = toStringList(j.optJSONArray("replies")))
}
