/*
 * Takes the MBTI quiz on MbtiScreen against the reset stub. It clicks eight options in order,
 * presses the result button, checks the type the stub returns, and restarts, which clears the
 * answers back to none of eight.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solterex.crushkeyboard.TestHostActivity
import com.solterex.crushkeyboard.stubSettings
import com.solterex.crushkeyboard.ui.theme.CrushTheme
import com.solterex.crushkeyboard.vm.MainViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class MbtiScreenTest {
    @get:Rule val rule = createAndroidComposeRule<TestHostActivity>()

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun eightAnswersGiveTheStubsType() {
        stubSettings("""{"reset":true}""")
        val vm = MainViewModel(rule.activity.application)
        rule.setContent { CrushTheme { MbtiScreen(vm) } }
        // I, I, S, S, F, F, J, J: the second option is the second pole.
        listOf("一个人在家充电", "先听她说，熟了才放开", "去哪、几点、吃什么都定好", "剧情和细节",
            "先陪她把情绪说完", "两个人的感受先和好", "节奏清楚，心里有数", "有点打乱计划，不太舒服").forEach {
            // Each option is waited for before it is clicked, as the screen may still be showing
            // the previous question.
            waitFor(it)
            rule.onNodeWithText(it).performClick()
        }
        waitFor("看我的结果")
        rule.onNodeWithText("看我的结果").performClick()
        // The stub's reading begins with the type letters, and the next line also finds those
        // letters as a node of their own.
        waitFor("ISFJ：你偏内向")
        rule.onNodeWithText("ISFJ").assertExists()
        rule.onNodeWithText("重新测一次").performClick()
        // Restarting resets the progress counter to zero answered.
        waitFor("已答 0 / 8")
    }
}
