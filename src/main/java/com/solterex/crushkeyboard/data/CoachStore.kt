/*
 * Stores separate conversations: a session index kept as one JSON array string in
 * SharedPreferences, plus a per-session message file and an optional plain-text profile file under
 * filesDir/coach. Every write to either file store is followed by an index rewrite, so fields like
 * msgCount, lastText and hasProfile are maintained alongside the files rather than recomputed from
 * them. sessions() is the entry point that also migrates a single legacy coach.jsonl into a first
 * session. I/O and JSON errors are swallowed through runCatching, so callers get empty or
 * unchanged results instead of exceptions.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * 多对话的对话存储。
 *
 * 每个对话拥有独立的：名称（索引）、专属资料（<id>.profile.txt，纯文本）、
 * 历史消息（<id>.jsonl，逐行一条 {"role","text","ts","source"}）。
 * 索引放 SharedPreferences("crush_coach")，正文放文件。
 *
 * 读写通过同一把锁串行化。
 */
object CoachStore {
    private const val SP = "crush_coach"
    private const val KEY_INDEX = "index"
    private const val KEEP = 200
    /**
     * Every public method except profile() holds this monitor; readIndex and writeIndex take it
     * again inside them, which works because JVM monitors are reentrant.
     */
    private val lock = Any()

    /**
     * Runs mkdirs on every path lookup; if it fails, the later read or write fails inside its own
     * runCatching.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "coach").apply { runCatching { mkdirs() } }
    private fun msgFile(ctx: Context, id: String) = File(dir(ctx), "$id.jsonl")
    private fun profileFile(ctx: Context, id: String) = File(dir(ctx), "$id.profile.txt")

    private fun readIndex(ctx: Context): List<CoachSession> = synchronized(lock) {
        val raw = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY_INDEX, "") ?: ""
        val out = ArrayList<CoachSession>()
        // A blank index means no sessions, which is also what makes sessions() attempt the legacy
        // migration.
        if (raw.isBlank()) return emptyList()
        // If the string is not valid JSON, nothing is parsed and the list stays empty; objects
        // without an id are skipped one by one.
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id", "")
                if (id.isBlank()) continue
                out += CoachSession(
                    id = id,
                    name = o.optString("name", "未命名"),
                    createdAt = o.optLong("created_at", 0),
                    updatedAt = o.optLong("updated_at", 0),
                    lastText = o.optString("last_text", ""),
                    msgCount = o.optInt("msg_count", 0),
                    hasProfile = o.optBoolean("has_profile", false),
                )
            }
        }
        // Order is restored here on every read, so writers such as create() may store entries in
        // any order.
        out.sortedByDescending { it.updatedAt }
    }

    private fun writeIndex(ctx: Context, list: List<CoachSession>): Unit = synchronized(lock) {
        runCatching {
            val arr = JSONArray()
            list.forEach { s ->
                arr.put(JSONObject().apply {
                    put("id", s.id); put("name", s.name)
                    put("created_at", s.createdAt); put("updated_at", s.updatedAt)
                    put("last_text", s.lastText); put("msg_count", s.msgCount)
                    put("has_profile", s.hasProfile)
                })
            }
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(KEY_INDEX, arr.toString()).apply()
        }
    }

    /** 对话列表(最近更新在前)。若索引为空但存在旧版 coach.jsonl，自动迁移为「默认对话」 */
    fun sessions(ctx: Context): List<CoachSession> = synchronized(lock) {
        val list = readIndex(ctx)
        if (list.isEmpty()) {
            val old = File(ctx.filesDir, "coach.jsonl")
            // A zero-length legacy file is left alone and produces an empty list.
            if (old.exists() && old.length() != 0L) {
                val id = newId()
                // A failed copy keeps the old file and writes no index, so the next call tries again.
                if (runCatching { old.copyTo(msgFile(ctx, id), overwrite = true) }.isFailure) return list
                // Counts non-blank lines as messages, falling back to 0 if the read fails.
                val cnt = runCatching { old.readLines().count { it.isNotBlank() } }.getOrDefault(0)
                val now = System.currentTimeMillis()
                val s = CoachSession(id, "默认对话", createdAt = now,
                    updatedAt = now, lastText = "从旧版本迁移过来的对话", msgCount = cnt)
                writeIndex(ctx, listOf(s))
                // The index is written before the delete, so even if deletion fails the index is
                // no longer empty and migration does not run again.
                runCatching { old.delete() }
                return listOf(s)
            }
        }
        list
    }

    fun create(ctx: Context, name: String, profile: String = ""): CoachSession = synchronized(lock) {
        val now = System.currentTimeMillis()
        val s = CoachSession(id = newId(), name = name.trim().ifBlank { "未命名" },
            createdAt = now, updatedAt = now,
            hasProfile = profile.isNotBlank())
        if (profile.isNotBlank()) runCatching { profileFile(ctx, s.id).writeText(profile) }
        writeIndex(ctx, listOf(s) + readIndex(ctx))
        s
    }

    fun rename(ctx: Context, id: String, name: String) = synchronized(lock) {
        // An unknown id leaves every entry as it was, but the index is still rewritten.
        val list = readIndex(ctx).map { s -> if (s.id == id) s.copy(name = name.trim().ifBlank { "未命名" }) else s }
        writeIndex(ctx, list)
    }

    /** 删除对话(索引+消息+资料) */
    fun delete(ctx: Context, id: String): Unit = synchronized(lock) {
        // The index entry goes first, so the session disappears from lists even if a file delete
        // fails.
        val list = readIndex(ctx).filter { it.id != id }
        writeIndex(ctx, list)
        runCatching { msgFile(ctx, id).delete() }
        runCatching { profileFile(ctx, id).delete() }
    }

    /**
     * Takes no lock; a missing file or read error yields an empty string.
     */
    fun profile(ctx: Context, id: String): String =
        runCatching { profileFile(ctx, id).takeIf { it.exists() }?.readText() }.getOrNull().orEmpty()

    fun saveProfile(ctx: Context, id: String, text: String) = synchronized(lock) {
        runCatching {
            // The trimmed text is stored, and whitespace-only input removes the file instead.
            if (text.trim().isBlank()) profileFile(ctx, id).delete() else profileFile(ctx, id).writeText(text.trim())
        }
        // 更新索引里的 has_profile 标记
        val list = readIndex(ctx).map { s -> if (s.id == id) s.copy(hasProfile = text.isNotBlank()) else s }
        writeIndex(ctx, list)
    }

    fun messages(ctx: Context, id: String): List<CoachMsg> = synchronized(lock) {
        val f = msgFile(ctx, id)
        if (!f.exists()) return emptyList()
        val out = ArrayList<CoachMsg>()
        runCatching {
            f.forEachLine { line ->
                if (line.isBlank()) return@forEachLine
                val o = runCatching { JSONObject(line) }.getOrNull() ?: return@forEachLine
                val role = o.optString("role", "")
                val text = o.optString("text", "")
                // Lines with any other role or with blank text are dropped silently.
                if ((role != "user" && role != "coach") || text.isBlank()) return@forEachLine
                out += CoachMsg(role, text, o.optLong("ts", 0), o.optString("source", ""))
            }
        }
        // Only the returned list is capped, not the file: with 250 valid lines, entries 51 through
        // 250 come back.
        out.takeLast(KEEP)
    }

    fun append(ctx: Context, id: String, msg: CoachMsg) = synchronized(lock) {
        runCatching {
            val o = JSONObject()
            o.put("role", msg.role); o.put("text", msg.text); o.put("ts", msg.ts); o.put("source", msg.source)
            // JSONObject escapes newlines inside text, so each message stays on a single line for
            // forEachLine to read back.
            msgFile(ctx, id).appendText(o.toString() + "\n")
        }
        // The index is updated even if the append failed; msgCount counts appends and is not
        // re-read from the file, and lastText keeps the first 40 characters with newlines turned
        // into spaces.
        val list = readIndex(ctx).map { s ->
            if (s.id == id) s.copy(
                updatedAt = System.currentTimeMillis(),
                lastText = msg.text.take(40).replace("\n", " "),
                msgCount = s.msgCount + 1,
            ) else s
        }
        writeIndex(ctx, list)
    }

    fun clearMessages(ctx: Context, id: String) = synchronized(lock) {
        // Only the message file is removed; the profile and the session itself remain.
        runCatching { msgFile(ctx, id).delete() }
        val list = readIndex(ctx).map { s ->
            if (s.id == id) s.copy(updatedAt = System.currentTimeMillis(), lastText = "", msgCount = 0) else s
        }
        writeIndex(ctx, list)
    }

    /**
     * The id is "c", then the current milliseconds in base 36, then the first six UUID characters;
     * 1000 ms would give "crs" followed by six hex characters.
     */
    private fun newId(): String = "c" + System.currentTimeMillis().toString(36) + UUID.randomUUID().toString().take(6)
}
