/*
 * Loads coach topics and starter questions from the meta endpoint, using a built-in list for
 * either array when it is missing or empty.
 */
package com.solterex.crushkeyboard.data

import android.util.Log
import org.json.JSONObject

suspend fun ApiClient.coachMeta(): ApiClient.CoachMeta {
    return try {
        val j = JSONObject(ApiClient.raw("/v1/meta"))
        ApiClient.CoachMeta(
            topics = ApiClient.toStringList(j.optJSONArray("coach_topics")).ifEmpty {
                listOf("综合", "找缘分", "主页简介", "关系困惑", "怎么开口", "推进策略") },
            starters = ApiClient.toStringList(j.optJSONArray("coach_starters")).ifEmpty {
                listOf("我在高学历实名交友 App 上想认识女生，该怎么开始？", "帮我看看我的交友主页简介怎么写更吸引人", "她最近回复变短了，我该怎么判断和处理？") }
        )
    } catch (e: Exception) {
        // Any exception from the request or the JSON parse is logged and replaced by a shorter
        // built-in set, so the caller gets no exception from here.
        Log.w("CrushApi", "coachMeta failed", e)
        ApiClient.CoachMeta(topics = listOf("综合", "找缘分", "主页简介", "关系困惑"),
            starters = listOf("我在交友 App 上想认识女生，该怎么开始？", "帮我看看主页简介怎么写更吸引人"))
    }
}
