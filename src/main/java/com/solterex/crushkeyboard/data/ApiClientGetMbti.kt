/*
 * Sends quiz answers to the MBTI endpoint, tagging each answer with an axis by its position, and
 * returns the type and advice, each empty when missing.
 */
package com.solterex.crushkeyboard.data

import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.getMbti(answers: List<String>): MbtiResult {
    // Axis order matters: answer 0 is tagged E/I, answer 1 S/N, answer 2 T/F and answer 3 J/P.
    val axes = listOf("E/I", "S/N", "T/F", "J/P")
    val arr = JSONArray()
    // Answers beyond the four axes fall back to "E/I"
    answers.forEachIndexed { i, v -> arr.put(JSONObject().apply {
        put("axis", axes.getOrElse(i) { "E/I" }); put("value", v) }) }
    val body = JSONObject().apply { put("answers", arr) }
    val resp = ApiClient.raw("/v1/mbti", "POST", body)
    val j = JSONObject(resp)
    return MbtiResult(j.optString("type", ""), j.optString("advice", ""))
}
