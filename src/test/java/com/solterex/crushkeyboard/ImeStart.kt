package com.solterex.crushkeyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.PersonaStore
import com.solterex.crushkeyboard.ime.EditorActivity
import com.solterex.crushkeyboard.ime.ImeHarness
import com.solterex.crushkeyboard.ime.ShadowWindowTokenClientController
import com.solterex.crushkeyboard.ime.key
import com.solterex.crushkeyboard.ime.type
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The keyboard's start (not a test; run it by name, with the stub backend at crush.baseUrl):
 * the real CrushImeService typing into an editor, the system's part played by ImeHarness.
 * Types pinyin and an AI reply to the clipboard's "her" message through the keys, prints the
 * editor's text and writes screenshots to <build dir>/screenshots/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ShadowWindowTokenClientController::class])
class ImeStart {
    @get:Rule val rule = createAndroidComposeRule<EditorActivity>()

    @Test fun start() {
        val ctx = rule.activity
        PersonaStore.save(ctx, Persona(name = "小雨", goal = "约出来见面"))
        val h = ImeHarness(ctx).start()
        rule.waitUntil(15_000) { h.ime.ui.engineReady }
        rule.type("nihao")
        rule.key("space")
        rule.type("wanshang")
        rule.onNodeWithText(h.ime.ui.pinyinCandidates[0].text).performClick()
        val shots = File(javaClass.classLoader!!.getResource("robolectric.properties")!!.toURI()).parentFile.parentFile.resolve("screenshots")
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("her", "今天加班到好晚，好累啊"))
        rule.onNodeWithText("✨").performClick()
        rule.onNodeWithText("生成回复").performClick()
        rule.waitUntil(15_000) { h.ime.ui.candidates.isNotEmpty() || h.ime.ui.error.isNotEmpty() }
        rule.waitForIdle()
        h.screenshot(shots.resolve("ime-ai.png"))
        println("AI panel: ${h.ime.ui.mood} ${h.ime.ui.error} ${h.ime.ui.candidates.map { it.text }}")
        rule.onNodeWithText(h.ime.ui.candidates[0].text).performClick()
        rule.waitForIdle()
        println("Editor text: " + h.text)
        h.screenshot(shots.resolve("ime.png"))
        println("Screenshots: $shots")
    }
}
