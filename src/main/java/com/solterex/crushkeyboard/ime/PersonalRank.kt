/*
 * Keeps per-user selection counts keyed by pinyin and word, and uses them to reorder engine
 * candidates. bump adds one to a count in a map the caller owns when a candidate is chosen, and
 * rerank later reads the same map to pin often-chosen words ahead of the engine order.
 */
package com.solterex.crushkeyboard.ime

/**
 * 按「这个人」学习的排序层（不改原词库，纯本地计数）。
 * - 同一拼音下选过 ≥2 次的词顶到最前面，最多顶 3 个，按次数降序
 * - 其余候选保持 engine 原顺序跟在后面
 */
object PersonalRank {

    const val PIN_AT = 2      // 选过 ≥2 次才顶到最前
    const val PIN_MAX = 3     // 最多顶 3 个词

    /**
     * Lowercases and trims the pinyin and joins it to the word with a control character, so bump
     * and rerank build identical keys for the same pair.
     */
    fun key(input: String, text: String) = input.lowercase().trim() + "\u0002" + text

    /** 选中入库前 +1；返回是否真的计了（拼音或词为空、词与拼音相同时返回 false） */
    fun bump(counts: MutableMap<String, Int>, input: String, text: String): Boolean {
        val inp = input.lowercase().trim()
        if (inp.isEmpty() || text.isEmpty()) return false
        if (text.equals(input, ignoreCase = true)) return false // 原样拼音不算学习
        val k = key(inp, text)
        counts[k] = (counts[k] ?: 0) + 1
        return true
    }

    /**
     * ≥2 次的词按次数降序取前 3 个顶到最前，其余候选按原顺序排在后面；
     * 没有达到次数的词时原样返回 engine 的列表。
     */
    fun rerank(input: String, list: List<PinyinEngine.Word>, counts: Map<String, Int>): List<PinyinEngine.Word> {
        if (list.size < 2 || counts.isEmpty()) return list
        val inp = input.lowercase().trim()
        if (inp.isEmpty()) return list
        // Example: counts ni→你 5, 呢 3, 泥 2, 尼 2 with list [泥, 你, 呢, 尼, 逆] gives [你, 呢, 泥, 尼, 逆];
        // the stable sort keeps engine order among equal counts.
        val top = list.map { it to (counts[key(inp, it.text)] ?: 0) }
            .filter { it.second >= PIN_AT }
            .sortedByDescending { it.second }.take(PIN_MAX).map { it.first }
            .ifEmpty { return list }
        val pinnedTexts = top.map { it.text }.toHashSet()
        // Filtering by text also drops any other entry that shares a pinned word's text.
        return top + list.filterNot { it.text in pinnedTexts }
    }
}
