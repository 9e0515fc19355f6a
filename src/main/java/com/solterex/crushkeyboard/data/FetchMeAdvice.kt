/*
 * Posts the user's profile and device id to the advice endpoint on the IO dispatcher, then hands
 * the parsed reply to MeAdvice.fromJson.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 按「我」的资料生成建议；绑定了她时附带她的名字、笔记和标签。
 */
suspend fun ApiClient.meAdvise(ctx: Context, p: MyProfile, her: Persona?): MeAdvice =
    withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            put("user", ApiClient.deviceId(ctx)); put("profile", p.toJson())
            // A null persona, or one with a blank name, leaves the her key out of the body
            // entirely.
            if (her != null && her.name.isNotBlank()) put("her", JSONObject().apply {
                put("name", her.name); put("notes", her.notes)
                put("tags", JSONArray(her.tags))
            })
        }
        val j = JSONObject(ApiClient.raw("/v1/me/advise", "POST", body))
        MeAdvice.fromJson(j)
    }
