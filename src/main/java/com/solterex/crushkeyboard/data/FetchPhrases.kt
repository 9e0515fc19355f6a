/*
 * Fetches stock phrases, optionally for one scene, and returns the server's total, the parsed
 * phrases and the scene names as a Triple.
 */
package com.solterex.crushkeyboard.data

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.getPhrases(scene: String, limit: Int = 50): Triple<Int, List<Phrase>, List<String>> =
    withContext(Dispatchers.IO) {
        val q = buildString {
            // The scene is URL-encoded, and an empty scene sends only the limit: scene "" with
            // limit 50 gives ?limit=50.
            if (scene.isNotEmpty()) append("?scene=${URLEncoder.encode(scene, "UTF-8")}&limit=$limit")
            else append("?limit=$limit")
        }
        val j = JSONObject(ApiClient.raw("/v1/phrases$q"))
        val items = ApiClient.toObjList(j.optJSONArray("items")).map { o ->
            Phrase(o.optInt("id", 0), o.optString("scene", ""), o.optString("trigger", ""),
                o.optString("text", ""), ApiClient.toStringList(o.optJSONArray("styles")))
        }
        Triple(j.optInt("total", 0), items, ApiClient.toStringList(j.optJSONArray("scenes")))
    }
