package com.solterex.crushkeyboard.ime

import android.content.Context
import kotlin.math.ln

/**
 * 拼音引擎：读 assets/pinyin_dict.txt（Google 拼音系统词库节选，Apache-2.0），切音节后查词。
 * - 整串全拼命中的词按词频排最前
 * - 再是逐音节前缀匹配的词：末段可只打一半或只打声母，如 "nih" → 你好
 * - 都没有且各段都是整音节时，给一条按词频拼出的整句
 * - 最后是首音节的单字
 */
object PinyinEngine {

    /** 词库文件：每行 `ni hao<TAB>你好<TAB>词频`，拼音无声调、音节间空格，# 开头为注释 */
    const val ASSET = "pinyin_dict.txt"

    /** 一条候选：汉字、无调拼音（音节间空格）、每十亿字词的出现次数（拼出的整句为 0） */
    data class Word(val text: String, val pinyin: String, val freq: Int)

    private class Entry(val word: Word, val syl: List<String>)

    private class Dict(
        /** 可整段切出的音节 */
        val syllables: Set<String>,
        /** 所有音节的前缀（含音节本身），末段半截拼音用 */
        val prefixes: Set<String>,
        /** 首音节 → 词条，词频降序 */
        val byFirst: Map<String, List<Entry>>,
        /** 整串拼音 → 词频最高的词（单字取在所有词里用得最多的），拼整句用 */
        val best: Map<String, Word>,
    )

    // Standalone nasal syllables ("n" 嗯, "m" 呒) are never cut as whole syllables, so a lone "n"
    // reads as an initial (你, 那, 能…); their characters still show up through prefix matching.
    private val NOT_CUT = setOf("m", "n", "ng", "hm", "hng")
    private const val MAX_SYL = 6          // "zhuang" is the longest syllable
    private const val MAX_WORD = 4         // longest word in the asset, in syllables
    private val LN_BILLION = ln(1e9)

    @Volatile private var dict: Dict? = null

    /** 词库已载入，可以查 */
    val ready: Boolean get() = dict != null

    /**
     * 同步读 assets 词库，要在后台线程调。已载入时直接返回；读取或解析出错时 ready 仍为 false，
     * 可再调一次重试。
     */
    @Synchronized
    fun load(ctx: Context) {
        if (dict != null) return
        try {
            dict = ctx.assets.open(ASSET).bufferedReader(Charsets.UTF_8).useLines { parse(it) }
        } catch (_: Exception) {
            // Left unloaded; the caller reads ready and offers a retry.
        }
    }

    private fun parse(lines: Sequence<String>): Dict {
        val byFirst = HashMap<String, ArrayList<Entry>>(512)
        val best = HashMap<String, Word>(8192)
        // "音节+字" → that character's frequency summed over every entry it stands in
        val use = HashMap<String, Int>(8192)
        for (line in lines) {
            if (line.isEmpty() || line[0] == '#') continue
            val cols = line.split('\t')
            if (cols.size < 3) continue
            val freq = cols[2].trim().toIntOrNull() ?: continue
            val py = cols[0].trim()
            val text = cols[1].trim()
            if (py.isEmpty() || text.isEmpty()) continue
            val syl = py.split(' ').filter { it.isNotEmpty() }
            val w = Word(text, syl.joinToString(" "), freq)
            byFirst.getOrPut(syl[0]) { ArrayList() }.add(Entry(w, syl))
            if (syl.size == text.length) for (i in syl.indices) use.merge(syl[i] + text[i], freq, Int::plus)
        }
        // An empty dictionary counts as a failed load.
        check(byFirst.isNotEmpty()) { "empty dictionary" }
        for (list in byFirst.values) list.sortByDescending { it.word.freq }
        // A word weighs its frequency; a lone syllable weighs its character's use in all words, so
        // "an" gives 安 (平安, 安全…) rather than the commoner single word 按: "zaoan" → 早安.
        fun weight(w: Word) = if (' ' in w.pinyin) w.freq else use[w.pinyin + w.text] ?: 0
        for (list in byFirst.values) for (e in list) {
            val old = best[e.word.pinyin]
            if (old == null || weight(old) < weight(e.word)) best[e.word.pinyin] = e.word
        }
        val syllables = HashSet<String>()
        for (list in byFirst.values) for (e in list) syllables.addAll(e.syl)
        val prefixes = HashSet<String>()
        for (s in syllables) for (i in 1..s.length) prefixes.add(s.substring(0, i))
        syllables.removeAll(NOT_CUT)
        return Dict(syllables, prefixes, byFirst, best)
    }

    /**
     * 查候选，最多 [limit] 个，同字只留排位最前的一条。未载入、输入里没有字母或切不出音节时返回空表。
     */
    fun query(input: String, limit: Int): List<Word> {
        val d = dict ?: return emptyList()
        val s = input.lowercase().filter { it in 'a'..'z' }
        if (s.isEmpty() || limit <= 0) return emptyList()
        val seg = segment(s, d) ?: return emptyList()
        val n = seg.size
        val out = LinkedHashMap<String, Word>()
        fun addAll(list: List<Entry>) {
            for (e in list) {
                if (out.size >= limit) return
                if (e.word.text !in out) out[e.word.text] = e.word
            }
        }
        // 1. Exact: every piece is a whole syllable and the word has exactly these syllables.
        val allWhole = seg.all { it in d.syllables }
        if (allWhole) addAll(d.byFirst[seg[0]].orEmpty().filter { it.syl == seg })
        // 2. Prefix: same syllable count, the last piece (or a piece that is no whole syllable)
        // may be the start of the word's syllable.
        addAll(collect(seg, d).sortedByDescending { it.word.freq })
        // No word at all for several whole syllables: one composed phrase goes before the
        // characters, so "wohenhao" still gives 我很好.
        if (out.isEmpty() && allWhole && n >= 2) compose(seg, d)?.let { out[it.text] = it }
        // 3. Single characters of the first piece.
        if (n > 1) addAll(collect(seg.subList(0, 1), d, lastIsPrefix = seg[0] !in d.syllables))
        return out.values.toList()
    }

    /** 音节数与 seg 相同、逐段匹配的词条（按首音节桶内顺序，即词频降序） */
    private fun collect(seg: List<String>, d: Dict, lastIsPrefix: Boolean = true): List<Entry> {
        val res = ArrayList<Entry>()
        val first = seg[0]
        val firstPrefix = (seg.size == 1 && lastIsPrefix) || first !in d.syllables
        val buckets = if (firstPrefix) d.byFirst.keys.filter { it.startsWith(first) } else listOf(first)
        for (b in buckets) {
            for (e in d.byFirst[b].orEmpty()) {
                if (e.syl.size != seg.size) continue
                var ok = true
                for (i in seg.indices) {
                    val p = seg[i]
                    val prefix = (i == seg.lastIndex && lastIsPrefix) || p !in d.syllables
                    if (if (prefix) !e.syl[i].startsWith(p) else e.syl[i] != p) { ok = false; break }
                }
                if (ok) res.add(e)
            }
        }
        return res
    }

    /**
     * 没有匹配的词时按词频拼一句：在切好的音节上选词的乘积概率最大的分法，如 "wohenhao" → 我很好。
     */
    private fun compose(seg: List<String>, d: Dict): Word? {
        val n = seg.size
        val score = DoubleArray(n + 1) { Double.NEGATIVE_INFINITY }
        val from = IntArray(n + 1) { -1 }
        val pick = arrayOfNulls<Word>(n + 1)
        score[0] = 0.0
        for (i in 1..n) {
            for (j in maxOf(0, i - MAX_WORD) until i) {
                if (score[j] == Double.NEGATIVE_INFINITY) continue
                val w = d.best[seg.subList(j, i).joinToString(" ")] ?: continue
                // Each word costs its log probability, so fewer, more frequent words win.
                val sc = score[j] + ln(maxOf(w.freq, 1).toDouble()) - LN_BILLION
                if (sc > score[i]) { score[i] = sc; from[i] = j; pick[i] = w }
            }
        }
        if (from[n] < 0) return null
        val words = ArrayList<Word>()
        var i = n
        while (i > 0) { words.add(pick[i]!!); i = from[i] }
        words.reverse()
        return Word(words.joinToString("") { it.text }, seg.joinToString(" "), 0)
    }

    /**
     * 切音节，最长优先、走不通就回溯。先只用整音节；不行再许末段是音节前缀（"nih" → ni|h）；
     * 再不行每段都可以是前缀（"zg" → z|g，简拼）。都切不出返回 null。
     */
    private fun segment(s: String, d: Dict): List<String>? {
        for (mode in 0..2) {
            val dead = BooleanArray(s.length + 1)
            split(s, 0, d, mode, dead)?.let { return it }
        }
        return null
    }

    /** mode 0 只整音节，1 末段可为前缀，2 各段都可为前缀；dead 记已知切不通的位置 */
    private fun split(s: String, from: Int, d: Dict, mode: Int, dead: BooleanArray): List<String>? {
        if (from == s.length) return emptyList()
        if (dead[from]) return null
        for (end in minOf(s.length, from + MAX_SYL) downTo from + 1) {
            val piece = s.substring(from, end)
            val ok = piece in d.syllables ||
                (piece in d.prefixes && (mode == 2 || (mode == 1 && end == s.length)))
            if (!ok) continue
            val rest = split(s, end, d, mode, dead) ?: continue
            return listOf(piece) + rest
        }
        dead[from] = true
        return null
    }
}
