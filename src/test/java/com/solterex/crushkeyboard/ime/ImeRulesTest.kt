/*
 * Unit tests for two plain rule objects that need no Android runtime. SourcePicker chooses which
 * text counts as her message, the clipboard or the input field, by how old the clipboard is and
 * whether the field looks like a draft. PersonalRank counts the user's candidate picks and lifts
 * the words picked most often. The fixed `now` keeps every clipboard timestamp exact.
 */
package com.solterex.crushkeyboard.ime

import com.solterex.crushkeyboard.ime.PinyinEngine.Word
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** SourcePicker's choice of "her" message and PersonalRank's learning rules. */
class ImeRulesTest {
    private val now = 10_000_000L

    @Test fun freshClipboardWinsAndOnlyItCountsAsHerSaid() {
        // The clipboard is four minutes old, which is inside FRESH_MS, so it beats the field and
        // comes back trimmed.
        val p = SourcePicker.pick(" 在干嘛 ", "我的草稿", now, now - 4 * 60_000L)
        assertEquals(SourcePicker.Pick("在干嘛", SourcePicker.LABEL_CLIP), p)
        assertTrue(SourcePicker.countAsHerSaid(p))
        assertFalse(SourcePicker.countAsHerSaid(SourcePicker.pick("", "我的草稿", now, 0L)))
    }

    @Test fun staleOrFutureClipboardLosesToAPlainFieldButBeatsADraft() {
        // One millisecond past FRESH_MS already counts as stale, and the next line shows that a
        // timestamp in the future is not fresh either.
        assertEquals(SourcePicker.LABEL_FIELD, SourcePicker.pick("旧的", "她说的话", now, now - SourcePicker.FRESH_MS - 1).label)
        assertEquals(SourcePicker.LABEL_FIELD, SourcePicker.pick("旧的", "她说的话", now, now + 1000).label)
        // A stale clipboard still wins when the field holds only Latin letters, because that field
        // reads as a draft.
        val p = SourcePicker.pick("旧的", "nihaoya", now, 0L)
        assertEquals(SourcePicker.Pick("旧的", SourcePicker.LABEL_CLIP), p)
        assertFalse(p.looksDraft)
    }

    @Test fun aDraftFieldIsUsedLastAndFlagged() {
        val p = SourcePicker.pick("", "wanshang hao", now, 0L)
        assertEquals(SourcePicker.LABEL_FIELD, p.label)
        assertTrue(p.looksDraft)
        // Not every Latin-letter field is flagged: this spaced one is not.
        assertFalse(SourcePicker.pick("", "ni hao", now, 0L).looksDraft)
        assertEquals("", SourcePicker.pick(" ", " ", now, now).label)
    }

    @Test fun bumpCountsRealPicksOnly() {
        val m = HashMap<String, Int>()
        // The code is trimmed and lower-cased into the key, so this pick is stored under nihao. A
        // pick equal to its code ignoring case is not counted, and neither is one with a blank
        // side.
        assertTrue(PersonalRank.bump(m, " NiHao ", "你好"))
        assertFalse(PersonalRank.bump(m, "nihao", "NIHAO"))
        assertFalse(PersonalRank.bump(m, "", "你好"))
        assertFalse(PersonalRank.bump(m, "nihao", ""))
        assertEquals(mapOf(PersonalRank.key("nihao", "你好") to 1), m)
    }

    @Test fun rerankPinsUpToThreeWordsPickedTwiceByCount() {
        val list = "ABCDE".map { Word(it.toString(), "x", 0) }
        fun counts(vararg c: Pair<String, Int>) = c.associate { PersonalRank.key("x", it.first) to it.second }
        fun order(vararg c: Pair<String, Int>) = PersonalRank.rerank("X", list, counts(*c)).joinToString("") { it.text }
        // Only counts of two or more pin a word. D(4) goes first, then B(2), and the rest keep
        // list order A, C, E. rerank also matches the upper-case code X to keys built with x.
        assertEquals("DBACE", order("B" to 2, "D" to 4))
        assertEquals("ABCDE", order("B" to 1, "D" to 1))
        // Four words qualify but only three are pinned: E(5), then D(3), then the tie at 2 goes to
        // B because it comes earlier in the list. A and C follow in list order.
        assertEquals("EDBAC", order("C" to 2, "D" to 3, "E" to 5, "B" to 2))
    }
}
