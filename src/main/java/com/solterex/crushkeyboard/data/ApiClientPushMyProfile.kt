/*
 * Posts the user's profile under this install's device id, and logs and swallows any failure
 * instead of throwing.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import android.util.Log
import org.json.JSONObject

/**
 * Returns the response body on success, or Unit after a logged failure.
 */
internal suspend fun ApiClient.pushMyProfile(ctx: Context, p: MyProfile): Any = with(ApiClient) {
    try {
        val body = JSONObject().apply { put("user", deviceId(ctx)); put("profile", p.toJson()) }
        raw("/v1/me/profile", "POST", body)
    } catch (e: Exception) {
        Log.w("CrushApi", "pushMyProfile failed", e)
    }
}
