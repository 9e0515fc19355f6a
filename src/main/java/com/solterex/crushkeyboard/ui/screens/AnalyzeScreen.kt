/*
 * Builds the chat-reading screen. The user pastes or types a conversation into a text field held
 * on MainViewModel, then taps a fixed bottom button that calls runAnalyze. Depending on the view
 * model's fields, the screen then shows a shimmer placeholder, an error bar, the analysis result
 * or an empty state. AnalyzeScreen reads and writes analyzeInput, analyzeLoading, analyzeError and
 * analyzeResult directly, so those fields must be observable Compose state for the screen to
 * recompose when they change. AnalyzeResultBlock lays out an AnalyzeResult as stacked cards,
 * drawing each section only when its data is present. It hands the risk display to RiskBadge and
 * RiskBar, and each suggested reply to CopyRow.
 */
package com.solterex.crushkeyboard.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.AnalyzeResult
import com.solterex.crushkeyboard.data.IntentProb
import com.solterex.crushkeyboard.ui.components.Badge
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.components.CrushTextField
import com.solterex.crushkeyboard.ui.components.EmptyState
import com.solterex.crushkeyboard.ui.components.ErrorBar
import com.solterex.crushkeyboard.ui.components.FieldLabel
import com.solterex.crushkeyboard.ui.components.HintBar
import com.solterex.crushkeyboard.ui.components.PageHeader
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.components.SectionLabel
import com.solterex.crushkeyboard.ui.components.ShimmerCard
import com.solterex.crushkeyboard.ui.theme.Canvas
import com.solterex.crushkeyboard.ui.theme.Cool
import com.solterex.crushkeyboard.ui.theme.CoolSoft
import com.solterex.crushkeyboard.ui.theme.Danger
import com.solterex.crushkeyboard.ui.theme.DangerSoft
import com.solterex.crushkeyboard.ui.theme.Good
import com.solterex.crushkeyboard.ui.theme.GoodSoft
import com.solterex.crushkeyboard.ui.theme.Ink
import com.solterex.crushkeyboard.ui.theme.InkSub
import com.solterex.crushkeyboard.ui.theme.Rose
import com.solterex.crushkeyboard.ui.theme.RoseSoft
import com.solterex.crushkeyboard.ui.theme.Surface
import com.solterex.crushkeyboard.ui.theme.Warn
import com.solterex.crushkeyboard.ui.theme.WarnSoft
import com.solterex.crushkeyboard.vm.MainViewModel

// 意图概率条的底色
private val Graphite = Color(0xFFF2EDF0)

/**
 * Splits the page into a scrolling column and a bottom box outside it, so the start button stays
 * on screen however long the input or result grows. The scroll state is remembered, so the scroll
 * position survives recomposition.
 */
@Composable
fun AnalyzeScreen(vm: MainViewModel) {
    val scroll = rememberScrollState()
    val clipboard = LocalClipboardManager.current

    // The inner column's weight(1f) gives it only the height left after the bottom box is
    // measured. Without that bound, the scrolling column could push the button off screen.
    Column(Modifier.fillMaxSize()) {
        // ====== 可滚动的内容 ======
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(horizontal = 16.dp)
        ) {
            Spacer(Modifier.height(14.dp))
            PageHeader(title = "聊天判读", subtitle = "看不懂对方在说什么，就把它丢进来")
            Spacer(Modifier.height(18.dp))

            CrushCard(contentPadding = PaddingValues(15.dp)) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        FieldLabel("聊天记录", required = true)
                        Spacer(Modifier.weight(1f))
                        Row(
                            Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(RoseSoft)
                                .clickable {
                                    // A null or blank clipboard leaves the current input untouched
                                    // instead of wiping it. Any non-blank text replaces the whole
                                    // input rather than being appended.
                                    val text = clipboard.getText()?.text ?: ""
                                    if (text.isNotBlank()) vm.analyzeInput = text
                                }
                                .padding(horizontal = 9.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(painterResource(R.drawable.ic_copy), null, Modifier.size(12.dp), tint = Rose)
                            Spacer(Modifier.width(4.dp))
                            Text("粘贴", fontSize = 11.5.sp, fontWeight = FontWeight.Medium, color = Rose)
                        }
                    }
                    Spacer(Modifier.height(9.dp))
                    // The field is fully controlled: every edit goes back through vm.analyzeInput,
                    // and that same value decides whether the start button below is enabled.
                    CrushTextField(
                        value = vm.analyzeInput,
                        onValueChange = { vm.analyzeInput = it },
                        hint = "女：今天好累\n男：怎么了\n女：没事",
                        minHeight = 130.dp,
                        maxLines = 12
                    )
                    Spacer(Modifier.height(10.dp))
                    HintBar("带说话人标记（谁说的）判得更准；截图里的字贴进来即可")
                }
            }

            Spacer(Modifier.height(20.dp))

            // 结果 / 加载 / 错误 / 空
            when {
                // Branch order sets priority. While loading, any stale error or earlier result is
                // hidden behind two shimmer cards. An error outranks a result, so a result stays
                // hidden until the error is dismissed, and the empty state shows only when none of
                // the three is set.
                vm.analyzeLoading -> Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    ShimmerCard(lines = 3)
                    ShimmerCard(lines = 4)
                }
                // Dismissing sets the error to an empty string, which lets the next branch show
                // any result the view model still holds.
                vm.analyzeError.isNotEmpty() -> ErrorBar(vm.analyzeError, onDismiss = { vm.analyzeError = "" })
                vm.analyzeResult != null -> AnalyzeResultBlock(vm.analyzeResult!!)
                else -> EmptyState(
                    icon = painterResource(R.drawable.ic_scan),
                    title = "还没有分析",
                    desc = "把让你困惑的那几句贴进来，会告诉你对方的情绪、真实意图和怎么接"
                )
            }

            Spacer(Modifier.height(16.dp))
        } // 可滚动内容结束

        // ====== 固定在底部的"开始判读" ======
        Box(
            Modifier
                .fillMaxWidth()
                .background(Canvas)
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp, bottom = 10.dp)
        ) {
            // The button is enabled only for non-blank input, so whitespace-only text cannot start
            // an analysis from here. The loading flag is passed through so the button can reflect
            // a running request.
            PrimaryButton(
                label = "开始判读",
                onClick = { vm.runAnalyze() },
                enabled = vm.analyzeInput.isNotBlank(),
                loading = vm.analyzeLoading,
                icon = painterResource(R.drawable.ic_scan)
            )
        }
    }
}

/**
 * Renders an AnalyzeResult top to bottom. The status card is always shown, while the signals,
 * intents, advice and replies sections appear only when their lists are non-empty. Each optional
 * card carries its own trailing 12dp spacer inside its if, so a skipped section leaves no extra
 * gap.
 */
@Composable
private fun AnalyzeResultBlock(result: AnalyzeResult) {
    Column {
        // 状态卡
        CrushCard(contentPadding = PaddingValues(16.dp)) {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionLabel("对方现在的状态", Modifier.weight(1f))
                    RiskBadge(result.riskLevel)
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    result.emotion.ifEmpty { "情绪不明确" }, fontSize = 15.5.sp, color = Ink, lineHeight = 24.sp
                )
                Spacer(Modifier.height(12.dp))
                RiskBar(result.riskLevel)
                // The warning box appears only for a non-empty emergencyReason. Its spacer sits
                // inside the if, so an absent warning adds no gap.
                if (result.emergencyReason.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Box(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DangerSoft).padding(12.dp)
                    ) {
                        Text("⚠ ${result.emergencyReason}", fontSize = 12.5.sp, color = Danger, lineHeight = 18.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // 读到的信号
        if (result.signals.isNotEmpty()) {
            CrushCard(contentPadding = PaddingValues(16.dp)) {
                Column {
                    SectionLabel("读到的信号")
                    Spacer(Modifier.height(10.dp))
                    result.signals.forEachIndexed { i, sig ->
                        Row(verticalAlignment = Alignment.Top) {
                            Box(Modifier.padding(top = 7.dp).size(5.dp).clip(CircleShape).background(Rose))
                            Spacer(Modifier.width(9.dp))
                            Text(sig, fontSize = 14.sp, color = Ink, lineHeight = 21.sp)
                        }
                        // Gaps go between items but not after the last one; for example, three
                        // signals get two 9dp spacers, and the card's own padding closes the list.
                        if (i != result.signals.lastIndex) Spacer(Modifier.height(9.dp))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 意图概率
        if (result.intents.isNotEmpty()) {
            CrushCard(contentPadding = PaddingValues(16.dp)) {
                Column {
                    SectionLabel("可能的意图")
                    Spacer(Modifier.height(12.dp))
                    // Only the first four intents are drawn, in the order the result lists them;
                    // nothing is sorted here, so a fifth entry with a higher probability is not
                    // shown.
                    result.intents.take(4).forEach { p: IntentProb ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(p.intent, fontSize = 13.sp, color = Ink, modifier = Modifier.weight(1f))
                            Text("${p.probability}%", fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = InkSub)
                        }
                        Spacer(Modifier.height(5.dp))
                        Box(
                            Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)).background(Graphite)
                        ) {
                            // The fill width is the probability clamped to 0..100 and divided by
                            // 100. For example, 35 fills 35% of the track and 140 fills all of it,
                            // while the text above still prints the unclamped number.
                            Box(
                                Modifier.fillMaxWidth(p.probability.coerceIn(0, 100) / 100f)
                                    .height(6.dp).clip(RoundedCornerShape(50)).background(Rose)
                            )
                        }
                        Spacer(Modifier.height(11.dp))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 建议 / 避免
        if (result.actions.isNotEmpty() || result.avoid.isNotEmpty()) {
            CrushCard(contentPadding = PaddingValues(16.dp)) {
                Column {
                    if (result.actions.isNotEmpty()) {
                        SectionLabel("建议这么做")
                        Spacer(Modifier.height(9.dp))
                        result.actions.forEach {
                            Row(verticalAlignment = Alignment.Top) {
                                Icon(painterResource(R.drawable.ic_check), null, Modifier.size(15.dp).padding(top = 3.dp), tint = Good)
                                Spacer(Modifier.width(7.dp))
                                Text(it, fontSize = 13.5.sp, color = Ink, lineHeight = 20.sp)
                            }
                            Spacer(Modifier.height(7.dp))
                        }
                    }
                    if (result.avoid.isNotEmpty()) {
                        Spacer(Modifier.height(6.dp))
                        SectionLabel("千万别这么做")
                        Spacer(Modifier.height(9.dp))
                        result.avoid.forEach {
                            Row(verticalAlignment = Alignment.Top) {
                                Text("×", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Danger, modifier = Modifier.padding(end = 8.dp))
                                Text(it, fontSize = 13.5.sp, color = InkSub, lineHeight = 20.sp)
                            }
                            Spacer(Modifier.height(7.dp))
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 可直接发的话
        if (result.replies.isNotEmpty()) {
            SectionLabel("可以直接发的话")
            Spacer(Modifier.height(9.dp))
            // Each reply becomes its own tappable CopyRow with a 9dp gap after it, including after
            // the last one.
            result.replies.forEachIndexed { i, r ->
                CopyRow(r, i)
                Spacer(Modifier.height(9.dp))
            }
        }
    }
}

/**
 * Shows one suggested reply as a full-width tappable box. A tap puts the text on the clipboard as
 * an AnnotatedString and confirms with a short toast, using the context taken from composition.
 */
@Composable
private fun CopyRow(text: String, index: Int) {
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Surface)
            .clickable {
                clipboard.setText(AnnotatedString(text))
                Toast.makeText(ctx, "已复制", Toast.LENGTH_SHORT).show()
            }
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text, fontSize = 14.5.sp, color = Ink, lineHeight = 22.sp, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            Icon(painterResource(R.drawable.ic_copy), null, Modifier.size(16.dp), tint = Rose)
        }
    }
}

/**
 * Maps the risk level to four tiers: 8 and above is high, 5 to 7 is caution, 3 to 4 is calm, and
 * anything lower, negatives included, is low. The label prints the level as given, without
 * clamping; for example, 6 yields "需谨慎 6/10".
 */
@Composable
private fun RiskBadge(level: Int) {
    val (bg, fg, label) = when {
        level >= 8 -> Triple(DangerSoft, Danger, "高风险")
        level >= 5 -> Triple(WarnSoft, Warn, "需谨慎")
        level >= 3 -> Triple(CoolSoft, Cool, "平稳")
        else -> Triple(GoodSoft, Good, "低风险")
    }
    Badge("$label $level/10", bg, fg)
}

/**
 * Uses only three colour tiers. Levels 3 and 4, which RiskBadge shows in the Cool colours, are
 * drawn here in the Good colours, like levels below 3.
 */
@Composable
private fun RiskBar(level: Int) {
    val color = when {
        level >= 8 -> Danger
        level >= 5 -> Warn
        else -> Good
    }
    val track = when {
        level >= 8 -> DangerSoft
        level >= 5 -> WarnSoft
        else -> GoodSoft
    }
    Box(Modifier.fillMaxWidth().height(7.dp).clip(RoundedCornerShape(50)).background(track)) {
        // The fill fraction is the level clamped to 0..10 and divided by 10. For example, 7 fills
        // 70% of the track, 12 gives a full bar and -1 an empty one.
        Box(
            Modifier.fillMaxWidth(level.coerceIn(0, 10) / 10f)
                .height(7.dp).clip(RoundedCornerShape(50)).background(color)
        )
    }
}
