/*
 * Reads the remote config endpoint into a RemoteConfig: announcement, update rules, APK update
 * details, feature switches, style and scene lists, privacy text and the daily free quota.
 */
package com.solterex.crushkeyboard.data

import android.util.Log
import org.json.JSONObject

suspend fun ApiClient.fetchConfig(): RemoteConfig {
    return try {
        val j = JSONObject(ApiClient.raw("/v1/config"))
        // A missing features or apk_update section becomes an empty object, so every value read
        // from it takes its default: each feature flag is on, and the APK update gets version code
        // 0, empty strings and no force. Empty or missing style and scene arrays fall back to
        // built-in lists.
        val f = j.optJSONObject("features") ?: JSONObject()
        val a = j.optJSONObject("apk_update") ?: JSONObject()
        val ver = j.optLong("config_version", 0)
        val apk = ApkUpdate(
            a.optInt("version_code", 0), a.optString("version_name", ""),
            a.optString("url", ""), a.optString("md5", ""),
            a.optString("notes", ""), a.optBoolean("force", false)
        )
        RemoteConfig(
            version = ver,
            announcement = j.optString("announcement", ""),
            forceUpdate = j.optBoolean("force_update", false),
            minVersion = j.optString("min_app_version", "1.0.0"),
            apkUpdate = apk,
            coachEnabled = f.optBoolean("coach", true),
            replyEnabled = f.optBoolean("reply", true),
            analyzeEnabled = f.optBoolean("analyze", true),
            polishEnabled = f.optBoolean("polish", true),
            mbtiEnabled = f.optBoolean("mbti", true),
            phrasesEnabled = f.optBoolean("phrases", true),
            styles = ApiClient.toStringList(j.optJSONArray("ui_styles")).ifEmpty { listOf("温柔", "俏皮", "直球") },
            scenes = ApiClient.toStringList(j.optJSONArray("scenes")).ifEmpty { listOf("暧昧","恋爱","职场","朋友","家人","通用") },
            privacyText = j.optString("privacy_text", ""),
            freeDaily = j.optInt("free_daily", 10)
        )
    } catch (e: Exception) {
        Log.w("CrushApi", "fetchConfig failed", e)
        // Any exception from the request or the parse is logged and yields the no-argument
        // RemoteConfig, so the per-field defaults above are not used in that case.
        RemoteConfig()
    }
}
