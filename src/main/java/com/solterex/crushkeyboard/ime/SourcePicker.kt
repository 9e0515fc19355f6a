/*
 * Chooses whether the clipboard or the input field supplies the other person's words. pick applies
 * a fixed priority, then flags the chosen text if it holds a long letter run. countAsHerSaid
 * accepts only a non-empty clipboard pick.
 */
package com.solterex.crushkeyboard.ime

/**
 * 读"她说的话"的来源挑选（纯逻辑，无 Android 依赖）。
 * - 刚复制的剪贴板内容优先
 * - 输入框只作兜底：像拼音草稿的内容（整块字母）排在剪贴板之后
 */
object SourcePicker {

    /** 复制 5 分钟内算"刚复制" */
    const val FRESH_MS = 5 * 60 * 1000L

    const val LABEL_CLIP = "剪贴板"
    const val LABEL_FIELD = "输入框"
    const val LABEL_HISTORY = "聊天记录"

    data class Pick(val text: String, val label: String) {
        var looksDraft = false
            internal set // 内容里有整块像拼音草稿的字母
        val isClipboard get() = label == LABEL_CLIP
    }

    // 连续 5 个以上字母视为拼音草稿
    private val PINYIN_RUN = Regex("[a-zA-Z]{5,}")

    fun looksLikeDraftPinyin(text: String) = PINYIN_RUN.containsMatchIn(text)

    /**
     * @param clip 剪贴板文本
     * @param field 输入框文本
     * @param now 当前时间
     * @param lastClipAt 最近一次复制的时间，0=没有
     */
    fun pick(clip: String, field: String, now: Long, lastClipAt: Long): Pick {
        val c = clip.trim()
        val f = field.trim()
        // Fresh needs a recorded copy time and an elapsed time from 0 to five minutes, so a copy
        // time later than now also fails.
        val recentCopied = c.isNotEmpty() && lastClipAt > 0L && (now - lastClipAt) in 0..FRESH_MS
        val fieldLooksLikeDraft = f.isNotEmpty() && looksLikeDraftPinyin(f)
        // Example: a clipboard copied ten minutes ago with field "nihaoma" skips the first two
        // branches and returns the clipboard. An empty clipboard with field "你好" returns the
        // field.
        val p = when {
            recentCopied -> Pick(c, LABEL_CLIP)
            f.isNotEmpty() && !fieldLooksLikeDraft -> Pick(f, LABEL_FIELD)
            c.isNotEmpty() -> Pick(c, LABEL_CLIP)              // 草稿 + 剪贴板有货 → 用剪贴板
            f.isNotEmpty() -> Pick(f, LABEL_FIELD)             // 只剩像草稿的输入框
            else -> Pick("", "")
        }
        // The flag is recomputed on the chosen text, so a clipboard pick can be flagged as well.
        p.looksDraft = p.text.isNotEmpty() && looksLikeDraftPinyin(p.text)
        return p
    }

    /** 只有非空的剪贴板来源才算"她说的话" */
    fun countAsHerSaid(p: Pick) = p.isClipboard && p.text.isNotEmpty()
}
