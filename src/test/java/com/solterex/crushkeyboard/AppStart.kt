/*
 * Drives MainActivity from a Compose test rule to exercise the app. It waits for the update
 * dialog, photographs it, taps update and polls the main looper until an ACTION_VIEW activity
 * start appears or 15 seconds pass. It then visits each Page by its tag, letting the UI settle
 * before printing its texts and saving a screenshot. The shot and texts helpers do the capturing.
 */
package com.solterex.crushkeyboard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start under Robolectric (not a test: the README runs it by name, against the stub started with
 * --apk-version). It plays the host: opens the launcher activity, takes the offered update through to the
 * installer, then opens every screen, printing its texts and writing target/screenshots/<page>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The bitmap takes the size of the first view. Each view is drawn shifted to its on-screen
     * position, so a dialog window lands over the activity in a single image.
     */
    private fun shot(name: String, vararg views: View) {
        val root = views.first()
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        views.forEach { v ->
            val at = IntArray(2).also { v.getLocationOnScreen(it) }
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
        }
        val f = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${f.path}")
    }

    /**
     * The semantics tree is printed to full depth, unmerged, so each Text node appears on its own.
     * The regex keeps what sits between the brackets of each Text = '[...]' line.
     */
    private fun texts(): List<String> = rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE)
        .lines().mapNotNull { Regex("Text = '\\[(.*)]'").find(it)?.groupValues?.get(1) }

    @Test
    fun start() {
        val decor = rule.activity.window.decorView
        // Waits up to 15 seconds for any node whose text contains "发现新版本".
        rule.waitUntil(15_000) { rule.onAllNodesWithText("发现新版本", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The latest dialog's decor view is drawn after, and so on top of, the activity's.
        shot("update", decor, ShadowDialog.getLatestDialog().window!!.decorView)
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true) // the user allows installs
        rule.onNodeWithText("更新").performClick()
        val end = System.currentTimeMillis() + 15_000
        var installer: Intent? = null
        // Each pass idles the main looper so queued work runs, then takes the next started
        // activity. nextStartedActivity consumes it, so starts with any other action are dropped.
        // On timeout installer stays null and is printed as such.
        while (installer == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            installer = shadowOf(rule.activity.application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }
            Thread.sleep(20)
        }
        println("== installer: $installer")
        Page.entries.forEach { page ->
            rule.onNodeWithTag("page:${page.name}").performScrollTo().performClick()
            rule.waitForIdle()
            Thread.sleep(800) // the stub's answers (quota, phrases, coach meta)
            rule.waitForIdle()
            println("== ${page.name} (${page.title})")
            texts().forEach { println("   $it") }
            // The screenshot file is named after the page in lowercase.
            shot(page.name.lowercase(), decor)
        }
    }
}
