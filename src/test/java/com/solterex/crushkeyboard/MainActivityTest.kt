/*
 * Launches MainActivity under Robolectric against the stub backend at crush.baseUrl, checking
 * start-up, navigation, feature flags and the update flow. Each test first configures the stub
 * with stubSettings, then launches, and the stub is reset after every test. Screens are reached
 * through the nav items tagged "page:<name>" and recognised by a piece of text each one shows. The
 * update helper drives one download to either of its two ends, the installer intent or the
 * checksum toast, and each test checks the end it expects.
 */
package com.solterex.crushkeyboard

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solterex.crushkeyboard.data.ApkUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The app from its launcher activity: start, navigation, feature flags, the update flow. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule hosts no activity of its own; it only finds nodes in whatever ActivityScenario
     * has launched.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Without the reset, settings such as free_daily or the feature flags would carry over into
     * the next test, since the stub keeps them between requests.
     */
    @After fun resetStub() = stubSettings("""{"reset": true}""")

    // Each test closes what it launches, and closing runs the main thread dry. Left open, the
    // frame of a test's last idle check can leave Compose's snapshot-apply task queued there;
    // the queue is dropped between tests, the dispatcher waits for it forever, and the next test
    // never gets idle.
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }

    /**
     * Matches by substring and polls for up to 15 s, because quota, flags and update notices
     * appear only after the backend answers.
     */
    private fun waitText(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The tag comes from the enum name, so Page.Coach becomes "page:Coach"; it scrolls first
     * because the item may lie outside the visible nav area.
     */
    private fun open(page: Page) {
        rule.onNodeWithTag("page:${page.name}").performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun opensOnReplyWithQuotaAndReachesEveryScreen() {
        // With the stub giving 7 free replies a day, the start screen has to show "今日剩 7 次".
        stubSettings("""{"free_daily": 7}""")
        launch().use {
            waitText("闪电回复")
            waitText("今日剩 7 次")
            // Each page is paired with a text that only appears once it is open; Reply comes last,
            // so the loop ends back on the start page.
            val marks = mapOf(Page.Analyze to "判读", Page.Library to "语料", Page.Opener to "开场方案", Page.Persona to "她是谁",
                Page.Coach to "大师", Page.Mbti to "测试", Page.Me to "我的人设", Page.Setup to "键盘", Page.Reply to "闪电回复")
            marks.forEach { (page, text) -> open(page); waitText(text) }
        }
    }

    @Test
    fun aFlagSwitchedOffHidesItsScreen() {
        // Turns off three features; coach and mbti should lose their nav items, and polish should
        // lose its button on the reply screen.
        stubSettings("""{"features": {"coach": false, "mbti": false, "polish": false}}""")
        launch().use {
            // The flags arrive from the backend after launch, so the test waits for Coach to
            // vanish and only then checks Mbti once.
            rule.waitUntil(15_000) { rule.onAllNodes(hasTestTag("page:Coach")).fetchSemanticsNodes().isEmpty() }
            assertTrue(rule.onAllNodes(hasTestTag("page:Mbti")).fetchSemanticsNodes().isEmpty())
            rule.onNodeWithTag("page:Analyze").assertExists()
            // The first node that accepts text input is the reply screen's message field.
            rule.onAllNodes(hasSetTextAction())[0].performTextInput("在吗")
            rule.onNodeWithText("生成高情商回复").performClick()
            waitText("你说「在吗」")
            // With polish off, a generated reply is shown without the rephrase button.
            assertTrue(rule.onAllNodesWithText("换个说法再润色").fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * Returns the installer intent, or null when the run ends in the checksum toast instead.
     */
    private fun update(badMd5: Boolean): Intent? {
        // Advertises a version code one above the running build, so the app treats it as newer;
        // apk_bad_md5 asks the stub to make the checksum check fail.
        stubSettings("""{"apk_version_code": ${BuildConfig.VERSION_CODE + 1}, "apk_bad_md5": $badMd5}""")
        // Makes canRequestPackageInstalls report true for the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        return launch().use {
            waitText("发现新版本")
            rule.onNodeWithText("更新").performClick()
            var installer: Intent? = null
            rule.waitUntil(15_000) {
                rule.waitForIdle() // runs on the main thread what the download thread hands it
                // Only a started ACTION_VIEW intent counts as the installer; any other started
                // activity is taken off the queue and ignored.
                installer = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
                installer != null || ShadowToast.getTextOfLatestToast()?.contains("校验") == true
            }
            installer
        }
    }

    @Test
    fun newerPackageDownloadsAndOpensTheInstaller() {
        // The non-null assertion fails the test if the download ended in the toast.
        val intent = update(badMd5 = false)!!
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.data.toString().startsWith("content://com.solterex.crushkeyboard.fileprovider/"))
        // The downloaded package is kept on disk, which is what the next launch offers to install.
        assertTrue(ApkUpdater.hasPendingApk(app))
        // Next start: the kept package is offered for install.
        launch().use { waitText("安装新版本") }
    }

    @Test
    fun badMd5EndsInTheFailureToast() {
        // A bad checksum starts no installer, shows the failure toast and leaves no package file
        // behind.
        assertEquals(null, update(badMd5 = true))
        assertEquals("下载的包校验不通过，请重试", ShadowToast.getTextOfLatestToast())
        assertTrue(!ApkUpdater.apkFile(app).exists())
    }
}
