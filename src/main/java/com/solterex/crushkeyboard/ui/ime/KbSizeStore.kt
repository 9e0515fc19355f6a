/*
 * Persists the chosen KbSize by its enum name in private shared preferences, falling back to
 * NORMAL on any failure.
 */
package com.solterex.crushkeyboard.ui.ime

import android.content.Context

object KbSizeStore {
    private const val SP = "crush_kb"
    private const val KEY = "size"

    fun load(ctx: Context): KbSize = try {
        val name = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY, null)
        // A missing or unknown stored name also yields NORMAL.
        KbSize.entries.firstOrNull { it.name == name } ?: KbSize.NORMAL
    } catch (_: Exception) { KbSize.NORMAL }

    fun save(ctx: Context, size: KbSize) {
        try { ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putString(KEY, size.name).apply() } catch (_: Exception) {}
    }
}
