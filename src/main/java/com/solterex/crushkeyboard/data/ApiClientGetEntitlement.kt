/*
 * Fetches the device's pro status and daily usage counts; the device id is URL-encoded because it
 * goes into the query string, and errors reach the caller.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import java.net.URLEncoder
import org.json.JSONObject

suspend fun ApiClient.getEntitlement(ctx: Context): Entitlement {
    val enc = URLEncoder.encode(ApiClient.deviceId(ctx), "UTF-8")
    val j = JSONObject(ApiClient.raw("/v1/entitlement?user=$enc"))
    return Entitlement(j.optBoolean("pro", false), j.optInt("free_daily", 10),
        j.optInt("used_today", 0), j.optInt("remaining", 0))
}
