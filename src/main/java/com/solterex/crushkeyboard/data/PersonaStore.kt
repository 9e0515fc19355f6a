/*
 * Keeps personas as one JSON array in shared preferences, and each persona's chat history as a
 * JSON-lines file under the app's files directory. Every persona write reads the whole list,
 * replaces or removes one entry, and writes the whole array back. Appending a message writes one
 * line, recounts the file, trims it to the newest CHAT_KEEP lines when over the cap, then records
 * count and time on the persona through touch. Most public methods share one lock; JVM monitors
 * are reentrant, so nested calls such as append into count and messages do not block themselves.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PersonaStore {
    private const val PREF = "crush_persona"
    private const val KEY_LIST = "personas"
    private const val KEY_ACTIVE = "active_id"
    private const val CHAT_KEEP = 500      // 每个聊天记录最多保留条数,防膨胀
    const val SUMMARY_EVERY = 20

    /**
     * The fallback values in toPersona come from these option lists.
     */
    val STAGES = listOf("刚加微信", "聊得来", "暧昧", "确定关系", "冷淡期", "修复期")
    val GOALS = listOf("破冰开口", "稳定每天聊", "约出来见面", "确认关系", "升温暧昧", "挽回降温")
    val PACES = listOf("慢热", "正常", "主动")
    val STYLES = listOf("温柔", "俏皮", "直球")

    /**
     * Guards the read-modify-write cycles on the stored list and the chat files.
     */
    private val lock = Any()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    private fun chatDir(ctx: Context): File =
        File(ctx.filesDir, "chats").apply { if (!exists()) mkdirs() }
    private fun chatFile(ctx: Context, id: String) = File(chatDir(ctx), "$id.jsonl")

    /**
     * Returns newest chat first; unparseable JSON gives an empty list, and non-object entries are
     * skipped.
     */
    fun list(ctx: Context): List<Persona> = synchronized(lock) {
        val raw = prefs(ctx).getString(KEY_LIST, "") ?: ""
        if (raw.isEmpty()) return emptyList()
        val ja = try { JSONArray(raw) } catch (e: Exception) { return emptyList() }
        (0 until ja.length()).mapNotNull { ja.optJSONObject(it)?.toPersona() }
            .sortedByDescending { it.lastChatAt }
    }

    fun get(ctx: Context, id: String): Persona? =
        if (id.isEmpty()) null else list(ctx).firstOrNull { it.id == id }

    fun activeId(ctx: Context): String = prefs(ctx).getString(KEY_ACTIVE, "") ?: ""
    fun setActive(ctx: Context, id: String) = prefs(ctx).edit().putString(KEY_ACTIVE, id).apply()
    /**
     * Falls back to the most recently chatted persona when the active id is empty or points to a
     * deleted persona.
     */
    fun active(ctx: Context): Persona? = get(ctx, activeId(ctx)) ?: list(ctx).firstOrNull()

    fun save(ctx: Context, p: Persona): Persona = synchronized(lock) {
        val all = list(ctx).toMutableList()
        val now = System.currentTimeMillis()
        // A new id is "p_" plus the first 10 characters of a dashless UUID, e.g.
        // "1b4e28ba-2fa1-..." becomes "p_1b4e28ba2f"; createdAt is stamped only here, so updates
        // keep their original value.
        val np = if (p.id.isEmpty())
            p.copy(id = "p_" + UUID.randomUUID().toString().replace("-", "").take(10), createdAt = now)
        else p
        val idx = all.indexOfFirst { it.id == np.id }
        if (idx >= 0) all[idx] = np else all.add(np)
        persist(ctx, all)
        // The first persona ever saved becomes active automatically.
        if (activeId(ctx).isEmpty()) setActive(ctx, np.id)
        np
    }

    fun delete(ctx: Context, id: String) = synchronized(lock) {
        val all = list(ctx).filter { it.id != id }
        persist(ctx, all)
        chatFile(ctx, id).delete()
        // Since list is sorted by lastChatAt, the persona chatted with most recently takes over,
        // or none if the list is empty.
        if (activeId(ctx) == id) setActive(ctx, all.firstOrNull()?.id ?: "")
    }

    private fun persist(ctx: Context, all: List<Persona>) {
        val ja = JSONArray()
        all.forEach { ja.put(it.toStoredJson()) }
        // apply() updates the in-memory preferences at once, so the next list call already sees
        // the change.
        prefs(ctx).edit().putString(KEY_LIST, ja.toString()).apply()
    }

    /**
     * An unknown id is ignored.
     */
    fun touch(ctx: Context, id: String, lastChatAt: Long, msgCount: Int) = synchronized(lock) {
        val all = list(ctx).toMutableList()
        val idx = all.indexOfFirst { it.id == id }
        if (idx >= 0) { all[idx] = all[idx].copy(msgCount = msgCount, lastChatAt = lastChatAt); persist(ctx, all) }
    }

    fun setSummary(ctx: Context, id: String, summary: String) = synchronized(lock) {
        val all = list(ctx).toMutableList()
        val idx = all.indexOfFirst { it.id == id }
        if (idx >= 0) { all[idx] = all[idx].copy(summary = summary); persist(ctx, all) }
    }

    /** 写入她的节奏画像(不改 msgCount/lastChatAt)。 */
    fun setHerProfile(ctx: Context, id: String, profile: HerProfile) = synchronized(lock) {
        val all = list(ctx).toMutableList()
        val idx = all.indexOfFirst { it.id == id }
        if (idx >= 0) { all[idx] = all[idx].copy(herProfile = profile); persist(ctx, all) }
    }

    // ===== 聊天记录(jsonl,可增量/截断) =====
    fun messages(ctx: Context, id: String, limit: Int = 200): List<ChatMsg> = synchronized(lock) {
        // Reads the whole file, skipping blank and unparseable lines; a read error keeps what was
        // parsed so far.
        val f = chatFile(ctx, id); if (!f.exists()) return@synchronized emptyList()
        val out = ArrayList<ChatMsg>()
        try {
            f.forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                parseMsg(line)?.let { out.add(it) }
            }
        } catch (e: Exception) {}
        // Keeps the last limit messages, e.g. 510 parsed with limit 500 gives indices 10 to 509.
        if (limit >= out.size) out else out.subList(out.size - limit, out.size)
    }

    fun count(ctx: Context, id: String): Int = synchronized(lock) {
        val f = chatFile(ctx, id); if (!f.exists()) 0
        else try { f.readLines().count { it.isNotBlank() } } catch (e: Exception) { 0 }
    }

    fun append(ctx: Context, id: String, role: String, text: String, ts: Long = System.currentTimeMillis()): Int = synchronized(lock) {
        val t = text.trim()
        // Blank text is not stored; the current count is returned unchanged.
        if (t.isEmpty()) return@synchronized count(ctx, id)
        val f = chatFile(ctx, id)
        val line = JSONObject().apply {
            put("ts", ts); put("role", if (role == "her") "her" else "me"); put("text", t)
        }.toString()
        // On a write failure, 0 is returned and the persona is not touched.
        try { f.appendText(line + "\n") } catch (e: Exception) { return@synchronized 0 }
        var n = count(ctx, id)
        // 硬上限轮转:超过 CHAT_KEEP 则只留最近的,防无限膨胀
        if (n > CHAT_KEEP) {
            // E.g. 501 lines: the oldest is dropped and the file is rewritten from parsed
            // messages, which also drops unparseable lines.
            val kept = messages(ctx, id, CHAT_KEEP)
            try {
                f.writeText(kept.joinToString("") {
                    JSONObject().apply { put("ts", it.ts); put("role", it.role); put("text", it.text) }.toString() + "\n"
                })
            } catch (e: Exception) {}
            n = CHAT_KEEP
        }
        // The persona's lastChatAt becomes this message's ts, which reorders list.
        touch(ctx, id, ts, n)
        n
    }

    /**
     * Text of the newest message, or an empty string when there is no history.
     */
    fun preview(ctx: Context, id: String): String =
        messages(ctx, id, 1).lastOrNull()?.text ?: ""

    fun clear(ctx: Context, id: String) = synchronized(lock) {
        chatFile(ctx, id).delete()
        // Zeroing lastChatAt moves this persona to the end of list.
        touch(ctx, id, 0L, 0)
    }

    private fun parseMsg(line: String): ChatMsg? = try {
        val o = JSONObject(line)
        // A missing ts reads as 0, and any role other than "her" becomes "me".
        ChatMsg(o.optLong("ts"), if (o.optString("role") == "her") "her" else "me", o.optString("text", ""))
    } catch (e: Exception) { null }

    private fun JSONObject.toPersona(): Persona {
        val tags = mutableListOf<String>()
        // Empty tag strings are dropped.
        optJSONArray("tags")?.let { a -> for (i in 0 until a.length()) a.optString(i, "").takeIf { it.isNotEmpty() }?.let(tags::add) }
        return Persona(
            id = optString("id"), name = optString("name"),
            gender = optString("gender", "女"), age = optInt("age", 0),
            stage = optString("stage", "聊得来"), goal = optString("goal", "稳定每天聊"),
            pace = optString("pace", "正常"),
            tags = tags, notes = optString("notes", ""),
            style = optString("style", "温柔"), summary = optString("summary", ""),
            herProfile = HerProfile.fromJson(optJSONObject("herProfile")),
            msgCount = optInt("msgCount", 0), lastChatAt = optLong("lastChatAt", 0L),
            createdAt = optLong("createdAt", 0L)
        )
    }

    private fun Persona.toStoredJson(): JSONObject = JSONObject().apply {
        put("id", id); put("name", name); put("gender", gender); put("age", age)
        put("stage", stage); put("goal", goal); put("pace", pace)
        put("tags", JSONArray().apply { tags.forEach { put(it) } })
        put("notes", notes); put("style", style); put("summary", summary)
        // An empty profile is omitted, so reading it back passes null to HerProfile.fromJson.
        if (!herProfile.empty) put("herProfile", herProfile.toJson())
        put("msgCount", msgCount); put("lastChatAt", lastChatAt); put("createdAt", createdAt)
    }
}
