/*
 * MainActivity builds its view model once and hands it to CrushApp, which decides from that
 * model's config which pages the tab row offers, draws the selected page above the tabs, and wraps
 * the two in an optional install button and an update dialog. The chosen page survives recreation
 * through rememberSaveable, while the pending-install and dialog-dismissed flags are plain
 * remembered state that starts over with the composition. Pages change only by assigning page,
 * either from a tab or from a screen callback such as the reply screen's persona and avatar
 * clicks.
 */
package com.solterex.crushkeyboard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.solterex.crushkeyboard.data.ApkUpdater
import com.solterex.crushkeyboard.ui.components.UpdaterDialog
import com.solterex.crushkeyboard.ui.screens.AnalyzeScreen
import com.solterex.crushkeyboard.ui.screens.CoachScreen
import com.solterex.crushkeyboard.ui.screens.ImeSetupScreen
import com.solterex.crushkeyboard.ui.screens.LibraryScreen
import com.solterex.crushkeyboard.ui.screens.MbtiScreen
import com.solterex.crushkeyboard.ui.screens.MeScreen
import com.solterex.crushkeyboard.ui.screens.OpenerScreen
import com.solterex.crushkeyboard.ui.screens.PersonaScreen
import com.solterex.crushkeyboard.ui.screens.ReplyScreen
import com.solterex.crushkeyboard.ui.theme.Canvas
import com.solterex.crushkeyboard.ui.theme.CrushTheme
import com.solterex.crushkeyboard.ui.theme.Rose
import com.solterex.crushkeyboard.vm.MainViewModel

/** The companion app: one view model, the nine screens behind a tab row, and the update check. */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate scopes the model to this activity, so config and screen state
     * outlive rotation and any rebuild of the composition.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CrushTheme { CrushApp(vm) } }
    }
}

/**
 * Declaration order is the tab order, because the offered pages are filtered from Page.entries in
 * place; title is the tab label.
 */
enum class Page(val title: String) {
    Reply("回复"), Analyze("判读"), Library("语料"), Opener("开场"), Persona("她"),
    Coach("大师"), Mbti("测试"), Me("我的"), Setup("键盘"),
}

@Composable
fun CrushApp(vm: MainViewModel) {
    val ctx = LocalContext.current
    val c = vm.config
    // Saved across recreation, so it can still name a page that a later config switches off; shown
    // covers that case without overwriting it.
    var page by rememberSaveable { mutableStateOf(Page.Reply) }
    var updateDismissed by remember { mutableStateOf(false) }
    // Plain remember with no key, so hasPendingApk is read only on the first composition; after
    // that only the effect below clears it.
    var pending by remember { mutableStateOf(ApkUpdater.hasPendingApk(ctx)) }
    // Pages whose feature the remote config switches off are not offered.
    val pages = Page.entries.filter {
        // Opener, Persona, Me and Setup fall to the else branch and are always offered.
        when (it) {
            Page.Reply -> c.replyEnabled
            Page.Analyze -> c.analyzeEnabled
            Page.Library -> c.phrasesEnabled
            Page.Coach -> c.coachEnabled
            Page.Mbti -> c.mbtiEnabled
            else -> true
        }
    }
    // Because four pages are always offered, pages is never empty and first() cannot fail. Keeping
    // page untouched means the tab comes back once its feature is enabled again.
    val shown = if (page in pages) page else pages.first()
    // Keyed on the config's version code, so the check reruns only when the config brings a
    // different number.
    LaunchedEffect(c.apkUpdate.versionCode) {
        // The running version has reached the config's: a package kept from before is installed.
        if (c.apkUpdate.versionCode in 1..BuildConfig.VERSION_CODE) {
            // With VERSION_CODE 40, a config code of 35 or 40 marks the kept package installed and
            // hides the button, 41 leaves it, and 0 or a negative code never matches the range.
            ApkUpdater.markInstalled(ctx)
            pending = false
        }
    }
    Column(Modifier.fillMaxSize().background(Canvas)) {
        if (pending) {
            Button(
                { ApkUpdater.install(ctx) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Rose),
            ) { Text("安装新版本") }
        }
        // weight(1f) gives the page all the height left over after the optional install button and
        // the tab row.
        Box(Modifier.weight(1f)) {
            when (shown) {
                // Persona switches and avatar taps navigate by assigning page; onDismiss only
                // clears the model's reply and stays on this tab.
                Page.Reply -> ReplyScreen(
                    vm,
                    onPersonaClick = { page = Page.Persona },
                    onDismiss = { vm.clearReply() },
                    onAvatarClick = { page = Page.Me },
                    onPersonaSwitch = { page = Page.Persona },
                )
                Page.Analyze -> AnalyzeScreen(vm)
                Page.Library -> LibraryScreen(vm)
                Page.Opener -> OpenerScreen(vm)
                // Back always lands on Reply, whichever page opened Persona.
                Page.Persona -> PersonaScreen(vm, onBack = { page = Page.Reply })
                Page.Coach -> CoachScreen(vm)
                Page.Mbti -> MbtiScreen(vm)
                Page.Me -> MeScreen(vm)
                Page.Setup -> ImeSetupScreen(vm)
            }
        }
        // Indexing with shown rather than page keeps the indicator on an offered tab; indexOf
        // would give -1 for a hidden page.
        ScrollableTabRow(selectedTabIndex = pages.indexOf(shown), edgePadding = 0.dp) {
            pages.forEach {
                // The "page:<name>" tag gives each tab a fixed handle for UI tests.
                Tab(shown == it, { page = it }, Modifier.testTag("page:${it.name}"), text = { Text(it.title) })
            }
        }
    }
    // Dismissal is only remembered, so the dialog is composed again after the activity is
    // recreated; what it shows for this build's version code is decided inside UpdaterDialog.
    if (!updateDismissed) {
        UpdaterDialog(c.apkUpdate, BuildConfig.VERSION_CODE, onDismiss = { updateDismissed = true })
    }
}
