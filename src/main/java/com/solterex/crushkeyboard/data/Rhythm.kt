/*
 * Grades how quickly "her" answers "me" from timestamped chat messages and pairs the grade with
 * advice. analyze orders messages by ts and collects the gap from a "me" message to the next "her"
 * message. The median gap picks the level. With six or more gaps, the median of the last three is
 * compared with the median of the earlier gaps. A marked slowdown demotes HOT or NORMAL to
 * COOLING. Report carries the result, and short() turns it into a phrase.
 */
package com.solterex.crushkeyboard.data

object Rhythm {

    enum class Level(val label: String, val advice: String) {
        HOT("她回得很快", "可以往前推一步"),
        NORMAL("节奏正常", "照现在的频率聊就行"),
        COOLING("回得变慢了", "别追太紧，先降频"),
        SLOW("回得很慢", "先别推进，等她自己找你"),
        UNKNOWN("还看不出节奏", "多聊几轮再判断")
    }

    data class Report(
        val level: Level = Level.UNKNOWN,
        val herMedianMin: Int = 0,   // 她回复的中位间隔（分钟）
        val trendPct: Int = 0,       // 最近 vs 更早的变化百分比：正值表示变慢
        val samples: Int = 0
    ) {
        fun short(): String = if (level == Level.UNKNOWN) "" else
            if (herMedianMin < 60) "平均 ${herMedianMin} 分钟回你" else "平均 ${herMedianMin / 60} 小时回你"
    }

    private const val SAME_SESSION_MS = 6L * 3_600_000   // >6h 视为新会话，不算回复间隔
    private const val MIN_SAMPLES = 3

    fun analyze(msgs: List<ChatMsg>): Report {
        val sorted = msgs.sortedBy { it.ts }
        val herGaps = ArrayList<Long>()
        // Zero means no "me" message is waiting for a reply. Among several "me" messages in a row,
        // the latest one sets the start.
        var lastMeTs = 0L
        for (m in sorted) {
            when {
                m.role == "me" -> lastMeTs = m.ts
                m.role == "her" && lastMeTs > 0L -> {
                    val gap = m.ts - lastMeTs
                    // Gaps of zero or over six hours are dropped, yet lastMeTs is still cleared
                    // below.
                    if (gap in 1..SAME_SESSION_MS) herGaps.add(gap)
                    // 只统计我方消息后她的第一条回复
                    lastMeTs = 0L
                }
            }
        }
        // Fewer than three gaps gives an UNKNOWN report that only keeps the sample count.
        if (herGaps.size < MIN_SAMPLES) return Report(samples = herGaps.size)

        val med = median(herGaps.sorted())
        // A 20-minute median (1,200,000 ms) is above 15 minutes and within 60 minutes, so the
        // level is NORMAL.
        val level = when {
            med <= 15 * 60_000L -> Level.HOT
            med <= 60 * 60_000L -> Level.NORMAL
            med <= 3 * 3_600_000L -> Level.COOLING
            else -> Level.SLOW
        }

        // For example, an early median of 10 minutes and a recent median of 20 minutes give a
        // trend of +100.
        val trend = if (herGaps.size >= 6) {
            val early = median(herGaps.dropLast(3).sorted())
            val recent = median(herGaps.takeLast(3).sorted())
            if (early > 0) (((recent - early).toDouble() / early) * 100).toInt() else 0
        } else 0

        val finalLevel = if (trend >= 60 && (level == Level.HOT || level == Level.NORMAL)) Level.COOLING else level
        // Minutes are floored at 1, so a sub-minute median still reads as 1 minute.
        return Report(finalLevel, (med / 60_000L).toInt().coerceAtLeast(1), trend, herGaps.size)
    }

    private fun median(sorted: List<Long>): Long {
        val n = sorted.size
        // With an even count, the two middle values are averaged using integer division.
        return if (n % 2 == 1) sorted[n / 2] else (sorted[n / 2 - 1] + sorted[n / 2]) / 2
    }
}
