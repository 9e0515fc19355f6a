/*
 * Stores one MyProfile and one MeAdvice as JSON strings under two keys of the private "crush_me"
 * SharedPreferences file. Writes serialize through toJson or MeAdvice.toJson and commit with
 * apply. Reads parse the string back and fall back to a default MyProfile, or to null for advice,
 * when the key is absent or the JSON cannot be parsed. Every public call runs inside the shared
 * lock, so profile and advice reads and writes from different threads never interleave within this
 * object.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 「我」的资料：持久化（Json 串） */
object MyProfileStore {
    private const val PREF = "crush_me"
    private const val KEY = "profile"
    private const val KEY_ADVICE = "advice"
    private val lock = Any()

    /**
     * These are the option lists for profile choices. fromJson takes its fallback target, scene,
     * style and reply pace from fixed indexes in these lists, so reordering a list changes those
     * defaults.
     */
    val TARGETS      = listOf("认识新朋友", "找女朋友", "结婚", "慢慢看")
    val SCENES       = listOf("高学历实名平台", "兴趣社区", "朋友介绍", "职场", "其他")
    val STYLES       = listOf("温柔", "幽默", "沉稳", "直接", "智性")
    val REPLY_PACES  = listOf("当天回", "一天两次", "两天一次")
    val MARITAL      = listOf("未婚", "离异", "其他")

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun load(ctx: Context): MyProfile = synchronized(lock) {
        val raw = prefs(ctx).getString(KEY, "") ?: ""
        if (raw.isEmpty()) return MyProfile()
        // Any parse failure yields a default MyProfile instead of throwing. A corrupted entry
        // therefore reads as defaults until the next save overwrites it.
        try { fromJson(JSONObject(raw)) } catch (_: Exception) { MyProfile() }
    }

    fun save(ctx: Context, p: MyProfile) = synchronized(lock) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a load right after this already sees the new profile.
        prefs(ctx).edit().putString(KEY, toJson(p).toString()).apply()
    }

    /** 读取已保存的建议；没有或解析失败时为 null */
    fun advice(ctx: Context): MeAdvice? = synchronized(lock) {
        val raw = prefs(ctx).getString(KEY_ADVICE, "") ?: ""
        if (raw.isEmpty()) null else try { MeAdvice.fromJson(JSONObject(raw)) } catch (_: Exception) { null }
    }

    @Throws(JSONException::class)
    fun saveAdvice(ctx: Context, a: MeAdvice) = synchronized(lock) {
        prefs(ctx).edit().putString(KEY_ADVICE, a.toJson().toString()).apply()
    }

    /**
     * This clears the whole preferences file, removing both the profile and the saved advice.
     */
    fun clear(ctx: Context) = synchronized(lock) { prefs(ctx).edit().clear().apply() }

    private fun toJson(p: MyProfile): JSONObject = JSONObject().apply {
        put("nickname", p.nickname)
        put("gender", p.gender)
        put("age", p.age)
        put("city", p.city)
        put("hometown", p.hometown)
        put("height", p.height)
        put("education", p.education)
        put("school", p.school)
        put("job", p.job)
        put("income", p.income)
        put("marital", p.marital)
        put("headline", p.headline)
        put("bio", p.bio)
        put("photoNote", p.photoNote)
        put("introExt", p.introExt)
        put("target", p.target)
        put("scene", p.scene)
        put("style", p.style)
        put("replyPace", p.replyPace)
        put("hobbies", JSONArray(p.hobbies))
        put("strengths", JSONArray(p.strengths))
        put("limits", JSONArray(p.limits))
        put("dealbreakers", p.dealbreakers)
        put("busy", p.busy)
        put("rarelyOnline", p.rarelyOnline)
        put("offlineCautious", p.offlineCautious)
    }

    /**
     * Every key is optional, and a missing key takes the default given here. The three flags
     * default to true, and gender and marital fall back to fixed strings.
     */
    private fun fromJson(o: JSONObject): MyProfile = MyProfile(
        nickname = o.optString("nickname", ""),
        gender = o.optString("gender", "男"),
        age = o.optString("age", ""),
        city = o.optString("city", ""),
        hometown = o.optString("hometown", ""),
        height = o.optString("height", ""),
        education = o.optString("education", ""),
        school = o.optString("school", ""),
        job = o.optString("job", ""),
        income = o.optString("income", ""),
        marital = o.optString("marital", "未婚"),
        headline = o.optString("headline", ""),
        bio = o.optString("bio", ""),
        photoNote = o.optString("photoNote", ""),
        introExt = o.optString("introExt", ""),
        target = o.optString("target", TARGETS[1]),
        scene = o.optString("scene", SCENES[0]),
        style = o.optString("style", STYLES[2]),
        replyPace = o.optString("replyPace", REPLY_PACES[1]),
        hobbies = o.optJSONArray("hobbies").strList(),
        strengths = o.optJSONArray("strengths").strList(),
        limits = o.optJSONArray("limits").strList(),
        dealbreakers = o.optString("dealbreakers", ""),
        busy = o.optBoolean("busy", true),
        rarelyOnline = o.optBoolean("rarelyOnline", true),
        offlineCautious = o.optBoolean("offlineCautious", true)
    )
}
