/*
 * Splits pasted chat text into lines tagged "me" or "her" and guesses the other person's name. A
 * first pass counts each speaker head case-insensitively. A second pass skips timestamp lines,
 * takes the role from a head when one is present, and strips the head. A line without a head
 * inherits the role of the line before it. Heads seen only once are treated as ordinary text.
 */
package com.solterex.crushkeyboard.data

object TranscriptParser {

    // 行首“说话人：内容”
    private val HEAD = Regex("^([^：:]{1,6})[：:]\\s*(.*)$")

    data class Line(val role: String, val text: String) // role: "her"(对方) / "me"(我)

    // 角色判定 -> 我方
    private fun isMe(head: String) =
        head.startsWith("我") || head.contains("自己") || head.contains("本人") ||
            head.equals("me", ignoreCase = true)

    // 角色判定 -> 对方
    private fun isHer(head: String) =
        head.startsWith("她") || head.startsWith("他") || head.contains("对方") ||
            head.equals("ta", ignoreCase = true)

    /**
     * 把粘贴的聊天文本拆成按角色标注的轮次，跳过时间行。
     */
    fun parse(raw: String): List<Line> = parseDetailed(raw).first

    /**
     * 同 parse，另返回对方的名字（第二元素）：高频出现、不是 我/她 且不含数字的说话人名，
     * 没有时为空串。
     */
    fun parseDetailed(raw: String): Pair<List<Line>, String> {
        // Splitting on both '\n' and '\r' leaves empty pieces for CRLF input, and the filter
        // removes them.
        val lines = raw.split('\n', '\r').map { it.trim() }.filter { it.isNotEmpty() }

        // 高频 head 启发识别对方实名：同一 head 出现 ≥2 次 → 当真人名处理
        val headCounts = mutableMapOf<String, Int>()
        for (ln in lines) {
            // The head is 1 to 6 characters before a full-width or ASCII colon.
            val m = HEAD.find(ln) ?: continue
            val head = m.groupValues[1].trim()
            if (head.isNotEmpty()) {
                val key = head.lowercase()
                headCounts[key] = (headCounts[key] ?: 0) + 1
            }
        }

        val out = mutableListOf<Line>()
        var herName = ""
        var curRole = "her"   // 流式续行默认归对方
        for (rawLine in lines) {
            var ln = rawLine
            // This check must come before head matching. Otherwise "12:30" would match HEAD with
            // "12" as a speaker.
            if (isTimestamp(ln)) continue
            val m = HEAD.find(ln)
            if (m != null) {
                val head = m.groupValues[1].trim()
                ln = m.groupValues[2].trim()
                when {
                    // isMe is tested first, so a head that passes both checks counts as "me".
                    isMe(head) -> curRole = "me"
                    isHer(head) -> curRole = "her"
                    else -> {
                        // If "小雨：在吗" appears twice, herName becomes 小雨 and the role becomes "her".
                        // A repeated head that contains digits loses its head but keeps the
                        // current role.
                        val count = headCounts[head.lowercase()] ?: 0
                        if (count >= 2 && !head.any { it.isDigit() }) {
                            if (herName.isEmpty()) herName = head
                            curRole = "her"
                        } else if (count < 2) ln = rawLine // a one-off head is no speaker: the line stays whole
                    }
                }
            }
            // A head with no content, such as "我：", adds no line but still switches the role.
            if (ln.isNotEmpty()) out.add(Line(curRole, ln))
        }
        return out to herName
    }

    // 系统时间行：纯 H:MM / HH:MM[:SS]，或带日期的 YYYY-M-D H:MM
    fun isTimestamp(line: String): Boolean {
        val t = line.trim()
        return Regex("^\\d{1,2}:\\d{2}(:\\d{2})?$").matches(t) ||
            Regex("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}\\s+\\d{1,2}:\\d{2}$").matches(t)
    }
}
