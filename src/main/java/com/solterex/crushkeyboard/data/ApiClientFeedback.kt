/*
 * Posts a feedback message with its kind, the device id, the platform and the app version; any
 * exception is dropped, so a failed send stays silent to the caller.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import com.solterex.crushkeyboard.BuildConfig
import org.json.JSONObject

suspend fun ApiClient.feedback(ctx: Context, kind: String, message: String) = run {
    try {
        val body = JSONObject().apply {
            put("user", ApiClient.deviceId(ctx)); put("kind", kind); put("message", message)
            put("platform", "android"); put("app_version", BuildConfig.VERSION_NAME)
        }
        ApiClient.raw("/v1/feedback", "POST", body)
    } catch (e: Exception) { Unit }
}
