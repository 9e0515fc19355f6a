/*
 * Shows the keyboard setup page: two steps that report whether this app's input method is enabled
 * and whether it is the default, chips for keyboard size and key sound, and the count of learned
 * words with a clear button. Each value is read once into remembered state when the screen first
 * composes. A lifecycle observer re-reads only the enabled flag, the selected flag and the learned
 * count on every ON_RESUME, so the badges catch up after a trip to system settings. The size and
 * sound chips first write through CrushImeService and then set the local state that decides which
 * chip is highlighted.
 */
package com.solterex.crushkeyboard.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.ime.CrushImeService
import com.solterex.crushkeyboard.ime.PersonalDict
import com.solterex.crushkeyboard.ui.components.*
import com.solterex.crushkeyboard.ui.ime.KbSize
import com.solterex.crushkeyboard.ui.ime.KbSizeStore
import com.solterex.crushkeyboard.ui.theme.*
import com.solterex.crushkeyboard.vm.MainViewModel

// ───────────── 键盘设置 ─────────────

private fun imeEnabled(ctx: Context): Boolean =
    (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .enabledInputMethodList.any { it.packageName == ctx.packageName }

/**
 * DEFAULT_INPUT_METHOD holds an id of the form <package>/<service class>, or null when unset,
 * which orEmpty turns into "" and so false. The trailing "/" keeps a package whose name only
 * begins with this one, such as this name plus "2", from matching.
 */
private fun imeSelected(ctx: Context): Boolean =
    Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        .orEmpty().startsWith(ctx.packageName + "/")

@Composable
fun ImeSetupScreen(vm: MainViewModel) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    var enabled by remember { mutableStateOf(imeEnabled(ctx)) }
    var selected by remember { mutableStateOf(imeSelected(ctx)) }
    var learned by remember { mutableIntStateOf(PersonalDict.size(ctx)) }
    var size by remember { mutableStateOf(KbSizeStore.load(ctx)) }
    var sound by remember {
        // A missing key or any exception while reading falls back to true, so the "开" chip is
        // highlighted by default. This value is not re-read on resume.
        mutableStateOf(runCatching { ctx.getSharedPreferences("crush", Context.MODE_PRIVATE).getBoolean("kb_sound", true) }.getOrDefault(true))
    }
    // Coming back from the system pages re-checks the state.
    DisposableEffect(owner) {
        // The observer writes straight into the remembered state above, and those writes recompose
        // the screen. Every lifecycle event other than ON_RESUME is ignored.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) { enabled = imeEnabled(ctx); selected = imeSelected(ctx); learned = PersonalDict.size(ctx) }
        }
        owner.lifecycle.addObserver(observer)
        // The effect's last expression must be its DisposableEffectResult, and here that is what
        // ImeSetupDispose returns. If owner changes, the effect is disposed and runs again with
        // the new owner.
        ImeSetupDispose(owner, observer)
    }

    Column(Modifier.fillMaxSize().background(canvas).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(14.dp))
        PageHeader("键盘设置", "启用并切换到 Crush 键盘，在任何聊天框里都能直接用 AI 回复。")
        Spacer(Modifier.height(16.dp))
        CrushCard {
            SetupStep("1", "在系统里启用 Crush 键盘", enabled)
            Spacer(Modifier.height(10.dp))
            GhostButton("去系统设置启用", {
                // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when ctx is not an Activity
                // context. The result is seen only through the ON_RESUME re-check.
                ctx.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }, icon = painterResource(R.drawable.ic_keyboard))
            Spacer(Modifier.height(14.dp))
            SetupStep("2", "切换为当前输入法", selected)
            Spacer(Modifier.height(10.dp))
            // The picker returns no result. The step 2 badge changes only when ON_RESUME re-reads
            // imeSelected.
            GhostButton("选择输入法", {
                (ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
            })
        }
        Spacer(Modifier.height(12.dp))
        CrushCard {
            SectionLabel("键盘大小")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There is one chip per KbSize constant, in declaration order. A chip is
                // highlighted when it equals the locally held size.
                KbSize.entries.forEach { s ->
                    PillChip(s.label, s == size) { CrushImeService.applyKbSize(ctx, s); size = s }
                }
            }
            Spacer(Modifier.height(14.dp))
            SectionLabel("按键音")
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two chips are exclusive views of one Boolean: exactly one of them is
                // highlighted at any time.
                PillChip("开", sound) { CrushImeService.applySoundOn(ctx, true); sound = true }
                PillChip("关", !sound) { CrushImeService.applySoundOn(ctx, false); sound = false }
            }
        }
        Spacer(Modifier.height(12.dp))
        CrushCard {
            SectionLabel("学到的词", hint = "键盘按你的选词习惯调整候选顺序")
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("已记住 $learned 个", color = ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
                // The count is read back from PersonalDict after clearing rather than set to 0, so
                // it shows whatever the store reports.
                GhostButton("清空", { PersonalDict.clear(ctx); learned = PersonalDict.size(ctx) })
            }
        }
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Shows a numbered badge, the title, and a green "done" or amber "not done" badge chosen by done.
 */
@Composable
private fun SetupStep(no: String, title: String, done: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Badge(no, roseSoft, roseDark)
        Spacer(Modifier.width(8.dp))
        Text(title, color = ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
        if (done) Badge("已完成", goodSoft, good) else Badge("未完成", warnSoft, warn)
    }
}
