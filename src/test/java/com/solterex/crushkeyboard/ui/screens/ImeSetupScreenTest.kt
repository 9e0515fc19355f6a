/*
 * Robolectric check of ImeSetupScreen's local settings, with no backend involved. It covers
 * keyboard height and key sound written to storage, the learned-word count from PersonalDict with
 * its clear button, and the done state of the setup steps. The word is recorded before the view
 * model is built, so the screen starts with one learned word. At the end the test sets the
 * system's default input method to this app's service and cycles the activity so the resume check
 * runs again.
 */
package com.solterex.crushkeyboard.ui.screens

import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.solterex.crushkeyboard.TestHostActivity
import com.solterex.crushkeyboard.ime.PersonalDict
import com.solterex.crushkeyboard.ui.ime.KbSize
import com.solterex.crushkeyboard.ui.ime.KbSizeStore
import com.solterex.crushkeyboard.ui.theme.CrushTheme
import com.solterex.crushkeyboard.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ImeSetupScreenTest {
    @get:Rule val rule = createAndroidComposeRule<TestHostActivity>()

    /**
     * Counts nodes whose whole text matches, which tells how many setup steps show each state.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test
    fun sizeSoundLearnedWordsAndResumeCheck() {
        val ctx = rule.activity
        PersonalDict.record(ctx, "ni", "你")
        val vm = MainViewModel(ctx.application)
        rule.setContent { CrushTheme { ImeSetupScreen(vm) } }
        assertEquals(2, count("未完成"))

        rule.onNodeWithText("较高").performClick()
        rule.onNodeWithText("关").performClick()
        rule.waitForIdle()
        assertEquals(KbSize.TALL, KbSizeStore.load(ctx))
        // The sound switch is stored under kb_sound in the crush preferences. Reading it with a
        // default of true means the check passes only if false was actually written.
        assertFalse(ctx.getSharedPreferences("crush", Context.MODE_PRIVATE).getBoolean("kb_sound", true))

        rule.onNodeWithText("已记住 1 个").assertExists()
        rule.onNodeWithText("清空").performClick()
        rule.onNodeWithText("已记住 0 个").assertExists()

        // Chosen in the system picker, then back: the resume re-check sees it.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${ctx.packageName}/.ime.CrushImeService")
        // Dropping to STARTED pauses the activity, so moving back to RESUMED fires a fresh resume
        // that re-reads the default input method.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertEquals(1, count("未完成"))
        assertEquals(1, count("已完成"))
    }
}
