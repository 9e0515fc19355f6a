/*
 * Keeps recently used emoji, newest first, as one SEP-joined string in private shared preferences.
 * remember rewrites that string, recent parses it, and frequent pads the result with EmojiGroups
 * group 0. Any exception makes reads return an empty list and drops the write.
 */
package com.solterex.crushkeyboard.ui.ime

import android.content.Context

/** Recently used emoji, kept in shared preferences. */
object EmojiStore {
    private const val SP = "crush_emoji"
    private const val KEY = "recent"
    private const val MAX = 36
    private const val SEP = "\u0001" // unlikely inside an emoji sequence

    fun recent(ctx: Context): List<String> = try {
        val raw = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
        // Splitting "" yields [""], so the blank filter is what turns an empty store into an empty
        // list.
        raw.split(SEP).filter { it.isNotBlank() }
    } catch (e: Exception) {
        emptyList()
    }

    fun remember(ctx: Context, emoji: String) {
        try {
            // Moves emoji to the front, drops its older copy and caps the list at MAX. For
            // example, [a, b, c] plus b gives [b, a, c].
            val list = (listOf(emoji) + recent(ctx).filter { it != emoji }).take(MAX)
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putString(KEY, list.joinToString(SEP)).apply()
        } catch (e: Exception) {
        }
    }

    /** Recents first, padded with the common set. */
    fun frequent(ctx: Context): List<String> {
        val recent = recent(ctx)
        if (recent.isEmpty()) return EmojiGroups.at(0)
        // Skips common emoji that are already recent, so none appears twice.
        return (recent + EmojiGroups.at(0).filter { it !in recent }).take(MAX)
    }
}
