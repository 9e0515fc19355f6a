/*
 * Fills in the user's own profile on MeScreen, saves it, asks the stub backend to analyze it and
 * sends feedback. Saving is checked through MyProfileStore right after the click. The analysis is
 * checked both on screen and in the stored advice. The feedback is checked by reading the stub's
 * /stub/settings page, which shows what the stub received. Fields are reached by their index among
 * all editable nodes, so adding or reordering inputs in the form shifts indices 2, 7, 13 and 17.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.solterex.crushkeyboard.TestHostActivity
import com.solterex.crushkeyboard.data.MyProfileStore
import com.solterex.crushkeyboard.stubSettings
import com.solterex.crushkeyboard.ui.theme.CrushTheme
import com.solterex.crushkeyboard.vm.MainViewModel
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<TestHostActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls the node into view first, as the form runs past the screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(i: Int, text: String) = rule.onAllNodes(hasSetTextAction())[i].performScrollTo().performTextInput(text)

    @Test
    fun saveAnalyzeAndFeedback() {
        stubSettings("""{"reset":true}""")
        val vm = MainViewModel(rule.activity.application)
        rule.setContent { CrushTheme { MeScreen(vm) } }
        // An empty profile is not ready: no analysis, the hint says what is missing.
        rule.onNodeWithText("才能分析", substring = true).assertExists()
        type(2, "杭州")
        type(7, "算法工程师")
        type(13, "跑步、做饭")
        click("保存")
        val saved = MyProfileStore.load(rule.activity)
        assertEquals("算法工程师", saved.job)
        // The hobby text is split on the 、 separator into a list.
        assertEquals(listOf("跑步", "做饭"), saved.hobbies)

        click("分析我的人设")
        waitFor("沉稳型的算法工程师，目标：找女朋友")
        waitFor("杭州·算法工程师，爱跑步")
        // The advice is also kept in MyProfileStore, not only shown on screen.
        assertEquals("沉稳型的算法工程师，目标：找女朋友", MyProfileStore.advice(rule.activity)!!.positioning)

        type(17, "希望加个夜间模式")
        click("发送反馈")
        waitFor("已发送，谢谢")
        // Feedback goes out in the background, so this polls the stub until the text shows up
        // there.
        rule.waitUntil(15_000) { URL(System.getProperty("crush.baseUrl") + "/stub/settings").readText().contains("希望加个夜间模式") }
        assertTrue(vm.myProfile.ready)
    }
}
