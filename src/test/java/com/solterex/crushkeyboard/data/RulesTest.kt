package com.solterex.crushkeyboard.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Pure rules the data jobs rest on: rhythm levels and transcript parsing. */
class RulesTest {
    private val min = 60_000L

    /** me/her pairs whose her-reply gaps are the given minutes. */
    private fun chat(vararg gaps: Long): List<ChatMsg> {
        var t = 1_000_000L
        return gaps.flatMap { g -> val me = ChatMsg(t, "me", "在吗"); t += g * min; val her = ChatMsg(t, "her", "嗯"); t += min; listOf(me, her) }
    }

    @Test
    fun rhythmLevelsFromMedianGap() {
        assertEquals(Rhythm.Level.UNKNOWN, Rhythm.analyze(chat(5, 5)).level)
        assertEquals("", Rhythm.analyze(chat(5, 5)).short())
        assertEquals(Rhythm.Level.HOT, Rhythm.analyze(chat(5, 10, 15)).level)
        assertEquals(Rhythm.Level.NORMAL, Rhythm.analyze(chat(30, 40, 50)).level)
        assertEquals(Rhythm.Level.COOLING, Rhythm.analyze(chat(90, 120, 150)).level)
        val slow = Rhythm.analyze(chat(200, 240, 300))
        assertEquals(Rhythm.Level.SLOW, slow.level)
        assertEquals("平均 4 小时回你", slow.short())
    }

    @Test
    fun rhythmDropsNewSessionsAndTurnsCoolingOnTrend() {
        // A 7-hour gap is a new session, not a reply.
        assertEquals(2, Rhythm.analyze(chat(5, 420, 5)).samples)
        // Early replies in 5 min, the last three in 12: still HOT by median, but the trend cools it.
        val r = Rhythm.analyze(chat(5, 5, 5, 12, 12, 12))
        assertTrue(r.trendPct >= 60)
        assertEquals(Rhythm.Level.COOLING, r.level)
    }

    @Test
    fun transcriptRolesNamesAndTimestamps() {
        val (lines, name) = TranscriptParser.parseDetailed(
            "2024-05-01 20:15\n小美：今天好累\n我：怎么了\n还在加班吗\n小美: 嗯\n21:03\n对方：明天再说")
        assertEquals(listOf(
            TranscriptParser.Line("her", "今天好累"), TranscriptParser.Line("me", "怎么了"),
            TranscriptParser.Line("me", "还在加班吗"), TranscriptParser.Line("her", "嗯"),
            TranscriptParser.Line("her", "明天再说")), lines)
        assertEquals("小美", name)
        // A name seen once is not taken as hers; lines before any head go to her.
        val (single, none) = TranscriptParser.parseDetailed("你好呀\n阿强：在吗")
        assertEquals("", none)
        assertEquals(listOf("her", "her"), single.map { it.role })
    }
}
