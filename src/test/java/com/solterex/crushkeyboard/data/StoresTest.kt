/*
 * Exercises the on-device stores in the Robolectric application's files directory: personas with
 * their chat logs, coach sessions with migration from an older single-file history, and my profile
 * with its advice. Each test goes through the store objects with the application context and reads
 * back what was written. The last test checks how ApiClient's JSON helpers filter array items.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local stores: personas and their chats, coach sessions, my profile; and the JSON readers. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun personaAppendCapAndActiveFallback() {
        // save returns the persona with a generated id, which the assertion below expects to begin
        // with "p_".
        val a = PersonaStore.save(ctx, Persona(name = "小美"))
        val b = PersonaStore.save(ctx, Persona(name = "阿琳"))
        assertTrue(a.id.startsWith("p_"))
        assertEquals(a.id, PersonaStore.activeId(ctx)) // the first saved becomes active
        // Whitespace-only text stores nothing, and append returns 0.
        assertEquals(0, PersonaStore.append(ctx, a.id, "her", "   "))
        // An unknown role such as "stranger" is stored as "me", as the next line checks.
        PersonaStore.append(ctx, a.id, "stranger", "你好", ts = 5)
        assertEquals("me", PersonaStore.messages(ctx, a.id).single().role)
        // 505 appends hit the 500-message cap, which drops the oldest five (第0 to 第4), so the
        // earliest one kept is "第5 句".
        repeat(505) { PersonaStore.append(ctx, b.id, "her", "第$it 句", ts = 10L + it) }
        assertEquals(500, PersonaStore.count(ctx, b.id))
        assertEquals("第5 句", PersonaStore.messages(ctx, b.id, 500).first().text)
        // b's latest message (ts 514) is newer than a's (ts 5), so b comes first.
        assertEquals(b.id, PersonaStore.list(ctx).first().id) // newest chat first
        // Deleting the active persona hands over to the newest remaining one.
        PersonaStore.delete(ctx, a.id)
        assertEquals(b.id, PersonaStore.activeId(ctx))
        // An id that no persona has is not honoured: active() falls back to b.
        PersonaStore.setActive(ctx, "gone")
        assertEquals(b.id, PersonaStore.active(ctx)?.id)
    }

    @Test
    fun coachSessionsMessagesAndMigration() {
        // The old single-file history holds a user line, a blank line and a line with the unknown
        // role "x".
        File(ctx.filesDir, "coach.jsonl").writeText("{\"role\":\"user\",\"text\":\"旧问题\"}\n\n{\"role\":\"x\",\"text\":\"丢\"}\n")
        File(ctx.filesDir, "coach").writeText("") // a file where the folder goes: the copy fails
        // When the copy fails, sessions returns an empty list instead of throwing.
        assertEquals(emptyList<CoachSession>(), CoachStore.sessions(ctx))
        assertTrue(File(ctx.filesDir, "coach.jsonl").exists()) // the old history is kept for the next try
        File(ctx.filesDir, "coach").delete()
        val migrated = CoachStore.sessions(ctx).single()
        assertEquals("默认对话", migrated.name)
        // The migrated session counts 2 messages, yet messages returns only the "user" line; the
        // "x" line is not listed.
        assertEquals(2, migrated.msgCount)
        assertEquals(listOf("旧问题"), CoachStore.messages(ctx, migrated.id).map { it.text })
        assertFalse(File(ctx.filesDir, "coach.jsonl").exists())

        // A blank name becomes "未命名"; a non-blank profile sets hasProfile.
        val s = CoachStore.create(ctx, "  ", profile = "她喜欢爬山")
        assertEquals("未命名", s.name)
        assertTrue(s.hasProfile)
        CoachStore.append(ctx, s.id, CoachMsg("coach", "第一行\n第二行", source = "stub"))
        val after = CoachStore.sessions(ctx).first { it.id == s.id }
        assertEquals(1, after.msgCount)
        // lastText turns newlines into spaces for a one-line preview.
        assertEquals("第一行 第二行", after.lastText)
        assertEquals("stub", CoachStore.messages(ctx, s.id).single().source)
        // Saving a blank profile stores "" and clears hasProfile.
        CoachStore.saveProfile(ctx, s.id, "  ")
        assertEquals("", CoachStore.profile(ctx, s.id))
        assertFalse(CoachStore.sessions(ctx).first { it.id == s.id }.hasProfile)
        // clearMessages keeps the session with 0 messages, while delete removes it, leaving only
        // the migrated one.
        CoachStore.clearMessages(ctx, s.id)
        assertEquals(0, CoachStore.sessions(ctx).first { it.id == s.id }.msgCount)
        CoachStore.delete(ctx, s.id)
        assertEquals(listOf(migrated.id), CoachStore.sessions(ctx).map { it.id })
    }

    @Test
    fun myProfileRoundTripAndAdvice() {
        // An empty store loads a profile that is not ready.
        assertFalse(MyProfileStore.load(ctx).ready)
        val p = MyProfile(nickname = "阿哲", job = "工程师", hobbies = listOf("跑步", " ", "摄影"))
        MyProfileStore.save(ctx, p)
        val back = MyProfileStore.load(ctx)
        assertEquals(listOf("跑步", "摄影"), back.hobbies) // blanks dropped on the way back
        // Apart from the dropped blank hobby, every field round-trips equal.
        assertEquals(p.copy(hobbies = back.hobbies), back)
        assertTrue(back.ready)
        // advice stays null until saveAdvice has been called.
        assertNull(MyProfileStore.advice(ctx))
        MyProfileStore.saveAdvice(ctx, MeAdvice(positioning = "稳重型"))
        assertEquals("稳重型", MyProfileStore.advice(ctx)?.positioning)
        MyProfileStore.clear(ctx)
        // clear puts the default MyProfile back.
        assertEquals(MyProfile(), MyProfileStore.load(ctx))
    }

    @Test
    fun jsonReadersDropBlanksAndNonObjects() {
        // Empty and whitespace-only strings are dropped by both readers, the ApiClient helper and
        // the strList extension.
        val arr = JSONArray().put("a").put("").put("  ").put("b")
        assertEquals(listOf("a", "b"), ApiClient.toStringList(arr))
        assertEquals(listOf("a", "b"), arr.strList())
        // A null array reads as an empty list.
        assertEquals(emptyList<String>(), ApiClient.toStringList(null))
        // The string item is dropped and the empty object kept, so 2 objects remain.
        val objs = JSONArray().put(org.json.JSONObject().put("x", 1)).put("text").put(org.json.JSONObject())
        assertEquals(2, ApiClient.toObjList(objs).size)
    }
}
