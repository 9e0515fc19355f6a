/*
 * Stores pick counts for (input, text) pairs as one SharedPreferences string, with a tab-separated
 * row per pair. Every call reloads and reparses that string, so nothing is cached; record saves
 * only when PersonalRank.bump returns true, and rerank passes the loaded map to
 * PersonalRank.rerank. Failures are swallowed, yielding an empty map, the unchanged list or zero.
 */
package com.solterex.crushkeyboard.ime

import android.content.Context

// Personal dictionary: (input, text) pick counts stored in SharedPreferences,
// used to re-rank pinyin candidates.
object PersonalDict {
    private const val SP = "crush_pdict"
    private const val KEY = "pairs"
    private const val MAX = 600
    private const val COL = '\t'   // column separator
    private const val ROW = '\n'   // row separator

    private fun load(ctx: Context): HashMap<String, Int> {
        val map = HashMap<String, Int>(64)
        try {
            val raw = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
            if (raw.isEmpty()) return map
            for (row in raw.split(ROW)) {
                if (row.isEmpty()) continue
                val p = row.lastIndexOf(COL)
                if (p <= 0) continue
                val p2 = row.lastIndexOf(COL, p - 1)
                if (p2 <= 0) continue
                val cnt = row.substring(p + 1).toIntOrNull() ?: continue
                if (cnt <= 0) continue
                map[row.substring(0, p2) + "\u0002" + row.substring(p2 + 1, p)] = cnt
            }
        } catch (_: Exception) {}
        return map
    }

    private fun save(ctx: Context, m: Map<String, Int>, picked: String? = null) {
        try {
            // Only the 600 highest counts are kept, the pair just picked always among them so it can
            // reach the pin count. Among equal counts, which ones are dropped depends on HashMap
            // iteration order.
            val raw = m.entries.sortedByDescending { if (it.key == picked) Int.MAX_VALUE else it.value }.take(MAX)
                .joinToString("\n") { (k, v) ->
                    val sep = k.indexOf('\u0002')
                    "${k.substring(0, sep)}\t${k.substring(sep + 1)}\t$v"
                }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the next load already sees the new string.
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(KEY, raw).apply()
        } catch (_: Exception) {}
    }

    fun record(ctx: Context, input: String, text: String) {
        try {
            val m = load(ctx)
            if (PersonalRank.bump(m, input, text)) save(ctx, m, PersonalRank.key(input, text))
        } catch (_: Exception) {}
    }

    fun rerank(ctx: Context, input: String, list: List<PinyinEngine.Word>): List<PinyinEngine.Word> {
        // Fewer than two words cannot be reordered, so preferences are not read at all.
        if (list.size < 2) return list
        return try {
            val m = load(ctx); if (m.isEmpty()) list else PersonalRank.rerank(input, list, m)
        } catch (_: Exception) { list }
    }

    fun clear(ctx: Context) {
        try {
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().remove(KEY).apply()
        } catch (_: Exception) {}
    }

    fun size(ctx: Context): Int = try { load(ctx).size } catch (_: Exception) { 0 }
}
