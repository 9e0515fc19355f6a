/*
 * Holds the user's own profile as an immutable data class whose choice fields default to entries
 * of the MyProfileStore lists. It derives a readiness flag and a filled-field count, and
 * serializes itself into a JSONObject with snake_case keys. The strList extension reads a string
 * array back into a list and drops blank entries.
 */
package com.solterex.crushkeyboard.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 「我」的资料。
 */
data class MyProfile(
    val nickname: String = "", val gender: String = "男", val age: String = "",
    val city: String = "", val hometown: String = "",
    val height: String = "", val education: String = "", val school: String = "",
    val job: String = "", val income: String = "", val marital: String = "未婚",
    val headline: String = "", val bio: String = "", val photoNote: String = "",
    val introExt: String = "",
    val target: String = MyProfileStore.TARGETS[1],
    val scene: String = MyProfileStore.SCENES[0],
    val style: String = MyProfileStore.STYLES[2],
    val replyPace: String = MyProfileStore.REPLY_PACES[1],
    val hobbies: List<String> = emptyList(),
    val strengths: List<String> = emptyList(),
    val limits: List<String> = emptyList(),
    val dealbreakers: String = "",
    val busy: Boolean = true, val rarelyOnline: Boolean = true,
    val offlineCautious: Boolean = true,
) {
    /** 自我介绍、职业、学历、标题任一已填，或选了兴趣，即视为可用。 */
    val ready get() = listOf(bio, job, education, headline).any { it.isNotBlank() } || hobbies.isNotEmpty()

    /** 已填项数（十个文本项 + 兴趣）。 */
    val filledCount: Int
        get() {
            // Only these ten text fields count, so gender, hometown, height, income and marital
            // never add to the total.
            val texts = listOf(nickname, age, city, education, school, job, headline, bio, photoNote, introExt)
            // Hobbies add at most one, however many are chosen, so the maximum is 11; with
            // nickname and bio filled plus any hobbies the result is 3.
            return texts.count { it.isNotBlank() } + if (hobbies.isNotEmpty()) 1 else 0
        }

    /** 序列化为 JSON（dealbreakers 按分隔符拆成数组，去掉空项）。 */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("nickname", nickname); put("gender", gender); put("age", age)
        put("city", city); put("hometown", hometown)
        put("height", height); put("education", education); put("school", school)
        put("job", job); put("income", income); put("marital", marital)
        // Multi-word fields use snake_case keys, such as photo_note and intro_ext.
        put("headline", headline); put("bio", bio); put("photo_note", photoNote)
        put("intro_ext", introExt)
        put("target", target); put("scene", scene); put("style", style)
        put("reply_pace", replyPace); put("hobbies", JSONArray(hobbies))
        put("strengths", JSONArray(strengths)); put("limits", JSONArray(limits))
        // Splits on 、, ASCII comma and full-width comma, then trims and drops empty pieces, so "a，
        // b,,c" becomes ["a","b","c"] and a blank string gives an empty array.
        put("dealbreakers", dealbreakers.split('、', ',', '，')
            .map { it.trim() }.filter { it.isNotEmpty() }.let { JSONArray(it) })
        // The flags are written as JSON booleans, not strings.
        put("busy", busy); put("rarely_online", rarelyOnline)
        put("offline_cautious", offlineCautious)
    }
}

/** JSONArray → list（跳过空白项）。 */
internal fun JSONArray?.strList(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it, "") }.filter { it.isNotBlank() }
