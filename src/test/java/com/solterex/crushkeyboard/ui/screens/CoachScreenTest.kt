/*
 * Drives CoachScreen through Robolectric against the stub backend, which is reset at the start. It
 * asks a starter question before any session exists, creates a session with her profile, asks
 * under a topic, then renames, edits and deletes the session from the list's menu. Each step waits
 * on text the screen shows, and the rename, profile and delete results are also checked on
 * MainViewModel directly. field(i) counts only the editable nodes on screen at that moment, so
 * index 0 is whichever form or dialog is open.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solterex.crushkeyboard.TestHostActivity
import com.solterex.crushkeyboard.stubSettings
import com.solterex.crushkeyboard.ui.theme.CrushTheme
import com.solterex.crushkeyboard.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Default width: a text field in a dialog never gets idle under Robolectric at widths over
// 320dp (robolectric/robolectric#8460).
@Config(qualifiers = "h1200dp")
class CoachScreenTest {
    @get:Rule val rule = createAndroidComposeRule<TestHostActivity>()

    /**
     * Substring match, since the answers wrap the asked text and the profile in longer sentences.
     */
    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 15 seconds, which leaves room for the stub's HTTP round trip.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { seen(text) }
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test
    fun createAskRenameProfileDelete() {
        stubSettings("""{"reset":true}""")
        val vm = MainViewModel(rule.activity.application)
        rule.setContent { CrushTheme { CoachScreen(vm) } }
        // The starters come from /v1/meta; asking with no session open gets the code's own hint.
        waitFor("第一次约会去哪")
        click("第一次约会去哪")
        waitFor("先新建一个会话，告诉我是谁")

        click("＋ 新建会话")
        field(0).performTextInput("林同学")
        field(1).performTextInput("她喜欢爬山")
        click("创建")
        waitFor("已带上她的资料")
        click("找缘分")
        field(0).performTextInput("她回得越来越慢怎么办")
        click("发送")
        // The answer echoes the chosen topic and, on the next line, quotes the profile given when
        // the session was made.
        waitFor("（话题：找缘分）。先把主页弄清楚")
        waitFor("结合你给的资料「她喜欢爬山」")
        rule.onNodeWithText("stub").assertExists() // the answer's source tag

        click("← 会话")
        // The list row counts two messages: the question and its answer.
        waitFor("2 条")
        click("⋯"); click("改名")
        field(0).performTextReplacement("小林")
        click("保存")
        waitFor("小林")
        // single() also asserts that the rename did not create a second session.
        val id = vm.coachSessions.single().id
        assertEquals("小林", vm.coachSessions.single().name)

        click("⋯"); click("她的资料")
        field(0).performTextReplacement("她养了一只猫")
        click("保存")
        // Nothing on screen shows the saved profile, so the test waits for idle and reads it from
        // the view model.
        rule.waitForIdle()
        assertEquals("她养了一只猫", vm.coachProfile(id))

        click("⋯"); click("删除这个会话")
        // Exact match here, because a substring click on 删除 would also match the menu item 删除这个会话.
        rule.onNodeWithText("删除").performClick()
        waitFor("还没有会话")
        assertEquals(0, vm.coachSessions.size)
    }
}
