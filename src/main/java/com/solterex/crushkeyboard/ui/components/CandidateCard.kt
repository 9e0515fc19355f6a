/*
 * Renders reply-suggestion cards in Compose. CandidateCard shows one suggested message with a
 * score badge, style, timing, an optional reaction hint and an optional risk note, and a tap
 * anywhere on it copies the whole text to the clipboard. That tap sets the card's local copied
 * flag, which drives the shrink animation, the green border and the CopyAction pill; it also fires
 * a short vibration through vibrateLight, and a delayed coroutine clears the flag again.
 * FollowUpCard lays out three follow-up branches with BranchRow, plus an optional boundary note,
 * inside CrushCard. All state lives in each card; nothing is shared between cards.
 */
package com.solterex.crushkeyboard.ui.components

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.theme.cool
import com.solterex.crushkeyboard.ui.theme.coolSoft
import com.solterex.crushkeyboard.ui.theme.good
import com.solterex.crushkeyboard.ui.theme.goodSoft
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.line
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.surface
import com.solterex.crushkeyboard.ui.theme.warn
import com.solterex.crushkeyboard.ui.theme.warnSoft
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * planIndex is zero-based and shown plus one, so index 0 reads as plan 1; onCopy receives exactly
 * the text that was placed on the clipboard.
 */
@Composable
fun CandidateCard(
    text: String,
    style: String,
    score: Int,
    timing: String,
    risk: String,
    planIndex: Int,
    modifier: Modifier = Modifier,
    hint: String = "",
    onCopy: (String) -> Unit = {},
) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // copied survives recomposition through remember but starts again as false if the card leaves
    // and re-enters composition; scale, border and pill state all read from it.
    var copied by remember { mutableStateOf(false) }

    // 微缩放反馈：被复制到剪贴板时轻微收一下
    val scale by animateFloatAsState(
        targetValue = if (copied) 0.985f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "scale",
    )

    // Thresholds are inclusive lower bounds: 85 and up is green, 75 to 84 is cool, and anything
    // below 75 (negatives included) uses the warn colors, so 80 lands in the second branch.
    // scoreColor also tints the style text in the header.
    val (scoreBg, scoreColor) = when {
        score >= 85 -> goodSoft to good
        score >= 75 -> coolSoft to cool
        else -> warnSoft to warn
    }

    // Every captured value is a remember key, so a new text or onCopy rebuilds the lambda and
    // never copies stale text; copied is delegated state and needs no key.
    val doCopy: () -> Unit = remember(clipboard, text, onCopy, context, scope) {
        {
            // The clipboard is written before onCopy runs, so a callback that reads the clipboard
            // already sees the new text.
            clipboard.setText(AnnotatedString(text))
            copied = true
            onCopy(text)
            // 触觉反馈
            vibrateLight(context)
            // 1.2 秒后重置「已复制」状态（不取消旧 job）
            scope.launch {
                // Each tap starts its own timer; with two taps 0.5 s apart, the first timer clears
                // copied 1.2 s after the first tap, only 0.7 s after the second.
                delay(1200)
                copied = false
            }
        }
    }

    // Modifier order matters here: scale comes first, so the whole rounded card including its
    // border shrinks; clip precedes clickable, so the press ripple stays inside the rounded
    // corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .scale(scale)
            .clip(RoundedCornerShape(18.dp))
            .background(surface)
            .border(
                width = if (copied) 1.5.dp else 1.dp,
                color = if (copied) good else line,
                shape = RoundedCornerShape(18.dp),
            )
            .clickable(onClick = doCopy),
    ) {
        Column(Modifier.padding(16.dp)) {
            // 头部：分数徽章 + 风格 + 节奏 + 复制开关指示
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(scoreBg),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        score.toString(),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = scoreColor,
                    )
                }
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this column all the leftover width, which keeps the badge at
                // the left and CopyAction pinned to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "方案 ${planIndex + 1}",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = inkHint,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(style, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, color = scoreColor)
                        Text(" · $timing", fontSize = 12.5.sp, color = inkHint)
                    }
                }
                // 复制/已复制 开关胶囊
                CopyAction(copied)
            }
            Spacer(Modifier.height(12.dp))
            // 方案正文 —— 点整卡即复制整条信息
            Text(
                text = text,
                fontSize = 15.5.sp,
                lineHeight = 25.sp,
                color = ink,
            )
            // 对方可能反应的提示
            if (hint.isNotBlank()) {
                // The hint spacer and row are skipped together when hint is blank, so an empty or
                // whitespace-only hint leaves no extra gap.
                Spacer(Modifier.height(9.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        "她大概会",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        color = rose,
                        modifier = Modifier
                            .clip(RoundedCornerShape(5.dp))
                            .background(roseSoft)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                    Spacer(Modifier.width(7.dp))
                    // weight(1f) lets a long hint wrap in the space beside the label, while
                    // Alignment.Top keeps the label on the first line.
                    Text(
                        hint,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        color = inkHint,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Only an empty risk or exactly 低 hides the warning; any other value is inserted into
            // the message verbatim.
            if (risk.isNotEmpty() && risk != "低") {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(5.dp)
                            .clip(CircleShape)
                            .background(warn),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "风险 $risk，建议先确认对方状态再发",
                        fontSize = 11.5.sp,
                        color = warn,
                    )
                }
            }
        }
    }
}

/**
 * The pill background switches instantly, while AnimatedContent cross-fades only the label text
 * and its color between the two states.
 */
@Composable
private fun CopyAction(copied: Boolean) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (copied) goodSoft else roseSoft)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        AnimatedContent(
            targetState = copied,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "copy",
        ) { isCopied ->
            Text(
                text = if (isCopied) "已复制 ✓" else "复制",
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                color = if (isCopied) good else rose,
            )
        }
    }
}

/** 短促触觉反馈（18ms） */
private fun vibrateLight(context: Context) {
    // A missing service, or one that is not a Vibrator, makes the as? cast return null and exits
    // early; any exception from vibrating is swallowed so the copy itself still completes.
    try {
        @Suppress("DEPRECATION")
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE)
            as? Vibrator ?: return
        // API 26 and above uses a one-shot VibrationEffect at default amplitude; older releases
        // fall back to the deprecated vibrate(long) with the same 18 ms duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    18L,
                    VibrationEffect.DEFAULT_AMPLITUDE,
                ),
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(18L)
        }
    } catch (_: Exception) {
        // 震动失败时忽略
    }
}

/**
 * The three branches always render, even when their detail strings are empty; only the boundary
 * note depends on boundary being non-empty.
 */
@Composable
fun FollowUpCard(
    positive: String,
    vague: String,
    reject: String,
    boundary: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is passed on to CrushCard together with 16 dp padding.
    CrushCard(modifier, PaddingValues(16.dp)) {
        Column {
            Text("下一步怎么接", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = ink)
            Spacer(Modifier.height(12.dp))
            // Branch colors reuse the score palette: good for a positive reply, cool for a vague
            // one, warn for rejection.
            BranchRow("对方接住了", positive, good, goodSoft)
            Spacer(Modifier.height(10.dp))
            BranchRow("对方回得含糊", vague, cool, coolSoft)
            Spacer(Modifier.height(10.dp))
            BranchRow("对方拒绝/冷淡", reject, warn, warnSoft)
            // The boundary check uses isNotEmpty, so a whitespace-only boundary still shows the
            // note with an empty-looking reminder.
            if (boundary.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFFF7E6))
                        .padding(12.dp),
                ) {
                    Text(
                        "边界提醒：$boundary",
                        fontSize = 12.sp,
                        color = Color(0xFF8A6420),
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

/**
 * The label pill keeps its natural width and sits at the top, while detail takes the remaining
 * width through weight(1f), so long details wrap within their own column rather than under the
 * pill.
 */
@Composable
private fun BranchRow(label: String, detail: String, tone: Color, toneSoft: Color) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(toneSoft)
                .padding(horizontal = 7.dp, vertical = 2.dp),
        ) {
            Text(label, fontSize = 10.5.sp, fontWeight = FontWeight.Medium, color = tone)
        }
        Spacer(Modifier.width(9.dp))
        Text(
            detail,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            color = ink,
            modifier = Modifier.weight(1f),
        )
    }
}
