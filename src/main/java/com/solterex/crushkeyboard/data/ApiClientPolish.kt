package com.solterex.crushkeyboard.data

import android.content.Context
import org.json.JSONObject

/**
 * Always returns at least one entry, so callers can show the list without an empty check.
 */
internal suspend fun ApiClient.polish(ctx: Context, text: String, style: String): List<String> = with(ApiClient) {
    val body = JSONObject().apply {
        put("text", text); put("style", style); put("user", deviceId(ctx))
    }
    // A missing "versions" key yields a null array, so toStringList must accept null.
    val out = JSONObject(raw("/v1/polish", "POST", body)).optJSONArray("versions").jsonStrList()
    // Fall back to the original text when the server offers no versions
    if (out.isEmpty()) listOf(text) else out
}
