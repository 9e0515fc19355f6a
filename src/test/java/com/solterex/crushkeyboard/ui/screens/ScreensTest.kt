/*
 * Robolectric tests for five screens, each typed into and clicked as a user would. Each test ends
 * in the stub backend's answer shown on screen and, where it matters, in local storage or
 * MainViewModel state. The stub is reset before every test so that one test's quota use or
 * feedback cannot leak into the next. show builds a fresh MainViewModel for each test and returns
 * it for direct state checks. click matches by substring and scrolls when it can, and field(i)
 * picks the i-th editable node in the tree at that moment.
 */
package com.solterex.crushkeyboard.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.solterex.crushkeyboard.TestHostActivity
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.PersonaStore
import com.solterex.crushkeyboard.stubSettings
import com.solterex.crushkeyboard.ui.theme.CrushTheme
import com.solterex.crushkeyboard.vm.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each of the five screens' jobs typed in on screen, ending in the stub's answer shown there. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<TestHostActivity>()

    @Before fun resetStub() = stubSettings("""{"reset":true}""")

    private fun show(content: @Composable (MainViewModel) -> Unit): MainViewModel {
        val vm = MainViewModel(rule.activity.application)
        rule.setContent { CrushTheme { content(vm) } }
        return vm
    }

    private fun seen(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(15_000) { seen(text) }
    /**
     * onNodeWithText fails if the fragment matches more than one node, so callers pass text that
     * is unique on screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).run {
        runCatching { performScrollTo() } // only the screens that scroll have a parent to scroll
        performClick()
    }
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    @Test
    fun replyGenerateRegeneratePolishAndCopyMarksSent() {
        // The persona is saved and made active before the screen is built, so the reply greets her
        // by name.
        val p = PersonaStore.save(rule.activity, Persona(name = "小美"))
        PersonaStore.setActive(rule.activity, p.id)
        show { ReplyScreen(it) }
        field(0).performTextInput("我有点难过")
        click("生成高情商回复")
        waitFor("小美，你说「我有点难过」，我一下就想到")
        click("换一批说法")
        // A regenerated batch comes back as a reworded version of the first candidate.
        waitFor("我一下就想到你现在的样子了（换个说法）")
        click("换个说法再润色")
        waitFor("你现在的样子了（换个说法）。你觉得呢？")
        // Clicking a candidate marks it as sent: it is logged to the active persona as the user's
        // line, and a hint confirms it.
        click("想听你多说几句")
        waitFor("已记下这句")
        val last = PersonaStore.messages(rule.activity, p.id).last()
        assertEquals("me", last.role)
        assertEquals(true, last.text.contains("想听你多说几句"))
    }

    @Test
    fun analyzeShowsTheReading() {
        show { AnalyzeScreen(it) }
        field(0).performTextInput("她：没事\n她：嗯")
        click("开始判读")
        waitFor("「没事」往往是有事")
        // The reading counts her lines and how many of them are short; here both are short.
        waitFor("她说了 2 句，其中 2 句很短")
    }

    @Test
    fun librarySwitchesSceneAndCopies() {
        show { LibraryScreen(it) }
        waitFor("晚安，梦里记得给我留个位置")
        rule.onAllNodesWithText("职场")[0].performClick() // the chip row comes before the phrases' tags
        // Waits for the new scene's phrase and for the old one to disappear, so the click below
        // cannot hit a stale list.
        rule.waitUntil(15_000) { seen("收到，今天下班前给你一个版本") && !seen("晚安，梦里记得") }
        click("收到，今天下班前给你一个版本")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Clicking a phrase copies it to the system clipboard, which Robolectric keeps in memory.
        assertEquals("收到，今天下班前给你一个版本", clip.primaryClip!!.getItemAt(0).text.toString())
        waitFor("已复制")
    }

    @Test
    fun openersNeedBioTagsOrJobThenCome() {
        val vm = show { OpenerScreen(it) }
        // With no profile of the user's own saved, the screen warns about it but still allows a
        // try.
        rule.onNodeWithText("你还没填自己的人设", substring = true).assertExists()
        click("生成开场方案")
        // The first try is refused because her bio and tags are both empty.
        waitFor("把她资料里的简介或标签填一点")
        field(4).performTextInput("爬山、猫")
        val bio = "周末常去紫金山徒步，养了一只叫年糕的橘猫，".repeat(5) // a whole bio, past 88 characters
        field(5).performTextInput(bio)
        // The view model keeps the whole bio, not a shortened copy.
        assertEquals(bio, vm.openerHerBio)
        click("生成开场方案")
        waitFor("看到你也喜欢爬山，最近有什么私藏推荐吗？")
        // The openers use both tags, so the tag text is split on 、.
        waitFor("看到你也喜欢猫")
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun personaCreateEditLinesImportAnalyzeNextMoveAddDelete() {
        val vm = show { PersonaScreen(it, onBack = {}) }
        click("＋ 新建")
        field(0).performTextInput("小美")
        click("保存")
        click("小美")
        click("改方向")
        field(0).performTextReplacement("小雅")
        click("保存")
        click("小雅")
        waitFor("还没有记录")
        field(0).performTextInput("今天爬山好累哈哈")
        // The typed line is stored as hers, as the role check below shows.
        click("分析并存入")
        waitFor("今天爬山好累哈哈")
        field(0).performTextInput("还没发的这句")
        click("批量导入")
        field(0).performTextInput("她：周末去看电影吗\n我：好啊") // the panel's field comes before the bottom draft
        click("解析并保存")
        waitFor("周末去看电影吗")
        // The first stored line and the first imported line are hers, and the imported reply is
        // the user's, in that order.
        assertEquals(listOf("her", "her", "me"), vm.personaMessages.map { it.role })
        // The import left the draft untouched, and the bottom field is field 0 again now that the
        // panel is closed.
        assertEquals("还没发的这句", field(0).fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        click("分析她这个人")
        waitFor("她是这样的人")
        waitFor("小雅，聊得来")
        click("下一步怎么走")
        // The next move quotes her last line, which came from the import.
        waitFor("接住她最后那句「周末去看电影吗」")
        click("分析并存入")
        // Storing the draft makes it the fourth message.
        rule.waitUntil(15_000) { vm.personaMessages.size == 4 }
        // The list's items start after the cards, so index 4 is the fourth message, which is the
        // draft.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(4) // the cards are item 0
        rule.onNodeWithText("还没发的这句").assertIsDisplayed()
        click("删除")
        waitFor("还没有人物档案")
        // Deleting removes the persona from storage, not only from the screen.
        assertEquals(0, PersonaStore.list(rule.activity).size)
    }
}
