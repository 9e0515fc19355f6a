/*
 * Holds one persona's profile as an immutable data class whose defaults let any field be omitted,
 * and converts it into a JSONObject.
 */
package com.solterex.crushkeyboard.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 客户端的角色档案。
 */
data class Persona(
    val id: String = "",
    val name: String = "",
    val gender: String = "女",
    val age: Int = 0,
    val stage: String = "聊得来",
    val goal: String = "稳定每天聊",
    val pace: String = "正常",
    val tags: List<String> = emptyList(),
    val notes: String = "",
    val style: String = "温柔",
    val summary: String = "",
    val herProfile: HerProfile = HerProfile(),
    val msgCount: Int = 0,
    val lastChatAt: Long = 0,
    val createdAt: Long = 0,
) {
    /**
     * Writes only the keys listed below; style, msgCount, lastChatAt and createdAt are left out.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("gender", gender)
        put("age", age)
        put("stage", stage)
        put("goal", goal)
        put("pace", pace)
        // Tags go in as a JSON array, so an empty list yields [] rather than a missing key.
        put("tags", JSONArray(tags))
        put("notes", notes)
        put("summary", summary)
        // The her_profile key is present only when herProfile reports non-empty, so readers must
        // treat it as optional.
        if (!herProfile.empty) put("her_profile", herProfile.toJson())
    }
}
