/*
 * Drives the real CrushImeService through ImeHarness and its Compose keyboard, tapping keys by
 * their "k_<name>" tags and buttons by their labels. Every test builds the harness over
 * EditorActivity's EditText, waits for the engine to report ready, and then checks the editor's
 * text or the service's ui state. The AI panel tests supply the clipboard message and the active
 * persona, and use the stub backend's settings, which are reset after each test. The voice tests
 * register a recognition service through the package manager shadow, or leave it out, and feed
 * results through ShadowSpeechRecognizer.
 */
package com.solterex.crushkeyboard.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.inputmethod.EditorInfo
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.PersonaStore
import com.solterex.crushkeyboard.stubSettings
import com.solterex.crushkeyboard.ui.ime.KbSize
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The keyboard's jobs, through the real service and its view, ending in the editor's text. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWindowTokenClientController::class])
class ImeKeyboardTest {
    /**
     * The activity's EditText is the editor the keyboard commits into; h.text reads it back.
     */
    @get:Rule val rule = createAndroidComposeRule<EditorActivity>()
    private val ctx: Context get() = rule.activity

    /**
     * Starts input with the given editor options and waits up to 15 s for the engine to load,
     * because no pinyin candidates exist before it is ready.
     */
    private fun keyboard(imeOptions: Int = EditorInfo.IME_ACTION_NONE, inputType: Int = InputType.TYPE_CLASS_TEXT) =
        ImeHarness(rule.activity).start(imeOptions, inputType).also { h -> rule.waitUntil(15_000) { h.ime.ui.engineReady } }

    /**
     * Runs the main looper as well as Compose, so that work the service posts there, such as the
     * hide or recognizer callbacks, has finished before any assertions.
     */
    private fun idle() { shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle() }

    @After fun resetStub() = stubSettings("""{"reset": true}""")

    /**
     * Space commits the top candidate. A candidate picked twice rises to the top for the same
     * pinyin, and "›" opens more candidates so a sixth one becomes tappable.
     */
    @Test fun pinyinPicksCommitChineseAndRepeatedPickMovesUp() {
        val h = keyboard()
        rule.type("nihao")
        assertEquals("你好", h.ime.ui.pinyinCandidates[0].text)
        rule.key("space")
        assertEquals("你好", h.text)
        rule.type("shi")
        val third = h.ime.ui.pinyinCandidates[2].text
        // Picks the third candidate twice, which is enough for it to lead on the next "shi".
        rule.onNodeWithText(third).performClick()
        rule.type("shi")
        rule.onNodeWithText(third).performClick()
        rule.type("shi")
        assertEquals(third, h.ime.ui.pinyinCandidates[0].text)
        rule.key("space")
        // The third space commits it as the top candidate, so three copies follow "你好".
        assertEquals("你好$third$third$third", h.text)
        rule.type("shi")
        // "›" widens the candidate list; without it, index 5 is not on screen to click.
        rule.onNodeWithText("›").performClick()
        val sixth = h.ime.ui.pinyinCandidates[5].text
        rule.onNodeWithText(sixth).performClick()
        assertEquals("你好$third$third$third$sixth", h.text)
    }

    /**
     * Two syllables with no single dictionary word still commit a combined guess, "早安", and clear
     * the composing text.
     */
    @Test fun severalSyllablesWithoutAWordCommitAsOneGuess() {
        val h = keyboard()
        rule.type("zaoan")
        rule.key("space")
        assertEquals("早安", h.text)
        assertEquals("", h.ime.ui.composing)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // real font metrics
    fun composingAndCandidatesFitTheTopBarAtEverySize() {
        val h = keyboard()
        rule.type("tianqi")
        for (size in KbSize.entries) {
            h.ime.ui.kbSize = size
            rule.waitForIdle()
            val layouts = mutableListOf<TextLayoutResult>()
            // The semantics action adds each node's text layout to the list, so its overflow flag
            // can be read.
            rule.onNodeWithText("天气").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            rule.onNodeWithText("tianqi").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
            assertTrue(size.name, layouts.none { it.didOverflowHeight })
            val cand = rule.onNodeWithText("天气").getBoundsInRoot()
            assertTrue(size.name, cand.top >= rule.onNodeWithText("tianqi").getBoundsInRoot().bottom)
            assertTrue(size.name, cand.bottom <= rule.onNodeWithTag("k_q").getBoundsInRoot().top)
        }
    }

    @Test fun englishModeTypesLettersAndHideHides() {
        val h = keyboard()
        // In English mode letters are committed directly, so composing stays empty, and the punct
        // key gives ",".
        rule.key("lang")
        rule.type("hi")
        rule.key("punct")
        assertEquals("hi,", h.text)
        assertEquals("", h.ime.ui.composing)
        // "⌄" hides the keyboard; idle lets the hide reach the service before isInputViewShown is
        // read.
        rule.onNodeWithText("⌄").performClick()
        idle()
        assertFalse(h.ime.isInputViewShown)
    }

    /**
     * Backspace first trims composing, which also shows in the editor, so text follows it ("nih"
     * to "ni"). With selection 1..3 on "abcdef" it removes "bc", giving "adef", and then the one
     * character before the cursor, giving "def".
     */
    @Test fun backspaceTakesComposingThenSelectionThenOneChar() {
        val h = keyboard()
        rule.type("nih")
        rule.key("del")
        assertEquals("ni", h.ime.ui.composing)
        assertEquals("ni", h.text)
        rule.key("del"); rule.key("del")
        assertEquals("", h.text)
        h.edit.setText("abcdef"); h.edit.setSelection(1, 3)
        rule.key("del")
        assertEquals("adef", h.text)
        rule.key("del")
        assertEquals("def", h.text)
    }

    /**
     * With IME_ACTION_SEND the enter key reads "发送" and runs the editor action instead of typing.
     */
    @Test fun enterRunsTheEditorActionOrTypesANewline() {
        var action = -1
        rule.activity.edit.setOnEditorActionListener { _, a, _ -> action = a; true }
        val h = keyboard(EditorInfo.IME_ACTION_SEND)
        rule.onNodeWithText("发送").performClick()
        assertEquals(EditorInfo.IME_ACTION_SEND, action)

        // Without a listener and without an action, enter in a multi-line field types "\n".
        h.edit.setOnEditorActionListener(null)
        h.start(EditorInfo.IME_ACTION_NONE, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        rule.key("lang"); rule.type("a"); rule.key("enter"); rule.type("b")
        idle()
        assertEquals("a\nb", h.text)
        // A multi-line field with an action keeps it off enter (IME_FLAG_NO_ENTER_ACTION): a newline.
        h.start(EditorInfo.IME_ACTION_SEND, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        rule.onNodeWithText("换行").assertExists()
        rule.key("lang"); rule.key("enter"); rule.type("c")
        idle()
        assertEquals("a\nb\nc", h.text)
    }

    /**
     * After a 300 ms hold, moving 2.5 steps of 12 dp to the left moves the cursor two places, from
     * 5 to 3, without changing the text.
     */
    @Test fun dragOnSpaceMovesTheCursor() {
        val h = keyboard()
        h.edit.setText("hello"); h.edit.setSelection(5)
        val step = 12 * rule.density.density
        rule.onNodeWithTag("k_space").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(300)
        rule.onNodeWithTag("k_space").performTouchInput { moveBy(Offset(-2.5f * step, 0f)); up() }
        assertEquals(3, h.edit.selectionStart)
        assertEquals("hello", h.text)
    }

    /**
     * Picks 💙 from the "爱心" group and then opens "常用" (recent). 💙 must sit on the same row as 😂
     * and to its left, so the latest pick leads.
     */
    @Test fun emojiPickIsCommittedAndLeadsTheRecents() {
        val h = keyboard()
        rule.onNodeWithText("☺").performClick()
        rule.onNodeWithText("爱心").performClick()
        rule.onNodeWithText("💙").performClick()
        assertEquals("💙", h.text)
        rule.onNodeWithText("ABC").performClick()
        rule.onNodeWithText("☺").performClick()
        rule.onNodeWithText("常用").performClick()
        val blue = rule.onNodeWithText("💙").getBoundsInRoot()
        val laugh = rule.onNodeWithText("😂").getBoundsInRoot()
        assertTrue(blue.left < laugh.left && blue.top == laugh.top)
    }

    /**
     * Saving a persona makes it active, so the AI panel logs to it. The panel shows the clipboard
     * text, the stub's reply quotes it, the mood reads "疲惫", and committing the reply records her
     * message and then mine.
     */
    @Test fun aiPanelRepliesToTheClipboardAndLogsBothSides() {
        val p = PersonaStore.save(ctx, Persona(name = "小雨"))
        val h = keyboard()
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("her", "今天好累啊"))
        rule.onNodeWithText("✨").performClick()
        rule.onNodeWithText("剪贴板：今天好累啊").assertExists()
        rule.onNodeWithText("生成回复").performClick()
        rule.waitUntil(15_000) { h.ime.ui.candidates.isNotEmpty() }
        val reply = h.ime.ui.candidates[0].text
        assertTrue(reply, reply.contains("「今天好累啊」"))
        assertEquals("疲惫", h.ime.ui.mood)
        rule.onNodeWithText(reply).performClick()
        assertEquals(reply, h.text)
        assertEquals(listOf("her" to "今天好累啊", "me" to reply), PersonaStore.messages(ctx, p.id).map { it.role to it.text })
    }

    /**
     * The first generate succeeds. After free_daily is set to 1 the next one is refused, and the
     * panel shows the quota error with the earlier reply gone.
     */
    @Test fun aRefusedGenerateLeavesNoOldReply() {
        val h = keyboard()
        val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clip.setPrimaryClip(ClipData.newPlainText("her", "今天好累啊"))
        rule.onNodeWithText("✨").performClick()
        rule.onNodeWithText("生成回复").performClick()
        rule.waitUntil(15_000) { h.ime.ui.candidates.isNotEmpty() }
        val old = h.ime.ui.candidates[0].text
        stubSettings("""{"free_daily": 1}""")
        clip.setPrimaryClip(ClipData.newPlainText("her", "你在干嘛"))
        rule.onNodeWithText("生成回复").performClick()
        rule.waitUntil(15_000) { h.ime.ui.error.isNotEmpty() }
        rule.onNodeWithText("今日免费次数已用完", substring = true).assertExists()
        rule.onNodeWithText(old).assertDoesNotExist()
    }

    /**
     * Two personas share a name, so the picker tells them apart by the last 4 characters of their
     * ids. b gets three me/her pairs an hour apart, each answered in 5 min. Picking b makes it
     * active and closes the picker, and the header shows the 6 messages and the rhythm "平均 5
     * 分钟回你".
     */
    @Test fun personaPickerTellsDuplicatesApartAndSwitches() {
        val a = PersonaStore.save(ctx, Persona(name = "小雨"))
        val b = PersonaStore.save(ctx, Persona(name = "小雨"))
        val t0 = 1_700_000_000_000L
        for (i in 0 until 3) {
            PersonaStore.append(ctx, b.id, "me", "在吗$i", t0 + i * 3_600_000L)
            PersonaStore.append(ctx, b.id, "her", "在$i", t0 + i * 3_600_000L + 5 * 60_000L)
        }
        val h = keyboard()
        rule.onNodeWithText("♥ 小雨", substring = true).performClick()
        rule.onNodeWithText("小雨（${a.id.takeLast(4)}）").assertExists()
        rule.onNodeWithText("小雨（${b.id.takeLast(4)}）").performClick()
        assertEquals(b.id, PersonaStore.activeId(ctx))
        assertFalse(h.ime.ui.personaPickerOpen)
        rule.onNodeWithText("♥ 小雨 · 6").assertExists()
        rule.onNodeWithText("平均 5 分钟回你", substring = true).assertExists()
    }

    /**
     * Registers a service for the RecognitionService intent, so the keyboard finds a recognizer.
     * The partial result is shown but not committed, and the final one is committed and ends voice
     * input.
     */
    @Test fun voicePartialThenFinalTextIsCommitted() {
        val cn = ComponentName("com.example.asr", "com.example.asr.Recognizer")
        shadowOf(ctx.packageManager).apply {
            addServiceIfNotPresent(cn)
            addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        val h = keyboard()
        rule.onNodeWithText("🎤").performClick()
        idle()
        val sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun heard(s: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(s)) }
        sr.triggerOnPartialResults(heard("今晚"))
        rule.onNodeWithText("今晚").assertExists()
        sr.triggerOnResults(heard("今晚一起吃饭吧"))
        idle()
        assertEquals("今晚一起吃饭吧", h.text)
        assertFalse(h.ime.ui.voiceActive)
    }

    /**
     * With no recognition service registered, the mic shows its error and voice input never
     * starts.
     */
    @Test fun voiceWithoutRecognizerShowsItsError() {
        val h = keyboard()
        rule.onNodeWithText("🎤").performClick()
        rule.onNodeWithText("这台手机没有语音识别服务").assertExists()
        assertFalse(h.ime.ui.voiceActive)
    }
}
