/*
 * Requests opening lines for a profile on a fixed platform. Her details and an optional intent are
 * posted on the IO dispatcher, and each returned entry becomes an Opener. The result also carries
 * the server's name, has_me flag and source.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun ApiClient.getOpeners(ctx: Context, herName: String,
                                 herAge: String, herJob: String, herCity: String,
                                 herTags: List<String>, herBio: String,
                                 intent: String): OpenerResult = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("user", ApiClient.deviceId(ctx)); put("platform", "青藤")
        put("her_name", herName); put("her_age", herAge); put("her_job", herJob)
        put("her_city", herCity); put("her_tags", JSONArray(herTags))
        put("her_bio", herBio)
        // A blank intent is left out rather than sent empty.
        if (intent.isNotBlank()) put("intent", intent)
    }
    val json = JSONObject(ApiClient.raw("/v1/opener", "POST", body))
    // Array entries that are not objects are dropped, and openers whose text is blank are filtered
    // out; risk defaults to 低 when absent.
    val list = (0 until (json.optJSONArray("openers")?.length() ?: 0)).mapNotNull { i ->
        val o = json.optJSONArray("openers")?.optJSONObject(i) ?: return@mapNotNull null
        Opener(o.optString("text", ""), o.optString("why", ""), o.optString("angle", ""),
            o.optString("risk", "低"), o.optString("first_reply_hint", ""))
    }.filter { it.text.isNotBlank() }
    // If the reply has no her_name, the name passed in is kept.
    OpenerResult(list, json.optString("her_name", herName),
        json.optBoolean("has_me", false), json.optString("source", ""))
}
