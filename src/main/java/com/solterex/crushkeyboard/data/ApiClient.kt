package com.solterex.crushkeyboard.data

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list; blank entries are dropped, so positions shift.
 */
internal fun JSONArray?.jsonStrList(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).map { optString(it, "") }.filter { it.isNotBlank() }

/**
 * The one way to the backend; the request functions in this package are its extensions.
 * The system property `crush.baseUrl` points it at another backend (the stub on this machine).
 */
object ApiClient {
    data class CoachMeta(val topics: List<String>, val starters: List<String>)

    private val baseUrl: String
        get() = System.getProperty("crush.baseUrl")?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: ApiConfig.BASE_URL

    /** A random id made once per install and kept in the app's preferences. */
    fun deviceId(ctx: Context): String {
        val prefs = ctx.getSharedPreferences("crush_api", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    /** Sends one request and returns the body; a non-2xx answer throws with the server's message. */
    suspend fun raw(path: String, method: String = "GET", body: JSONObject? = null): String = withContext(Dispatchers.IO) {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = ApiConfig.TIMEOUT
            conn.readTimeout = ApiConfig.TIMEOUT
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                val j = runCatching { JSONObject(text) }.getOrNull()
                val msg = listOf("error", "message", "detail").map { j?.optString(it, "").orEmpty() }.firstOrNull { it.isNotBlank() }
                throw IOException(msg ?: "服务器错误（$code）")
            }
            text
        } finally {
            conn.disconnect()
        }
    }

    fun toStringList(arr: JSONArray?): List<String> = arr.jsonStrList()

    /** Non-object entries are skipped. */
    fun toObjList(arr: JSONArray?): List<JSONObject> =
        if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
}
