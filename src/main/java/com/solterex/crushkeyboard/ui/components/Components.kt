/*
 * Stateless Compose pieces that the companion app's screens build on. Each takes its text, flags
 * and callbacks as parameters and draws with the theme colours; the only state of its own is the
 * looping alpha in ShimmerCard. Cards and headers arrange content, the buttons and chips turn a
 * flag into colours and clickability, and the message bars draw only when they have something to
 * show. Callers own all values, so a change appears only after the caller passes a new one.
 */
package com.solterex.crushkeyboard.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.theme.Canvas
import com.solterex.crushkeyboard.ui.theme.Danger
import com.solterex.crushkeyboard.ui.theme.DangerSoft
import com.solterex.crushkeyboard.ui.theme.Ink
import com.solterex.crushkeyboard.ui.theme.InkHint
import com.solterex.crushkeyboard.ui.theme.InkMute
import com.solterex.crushkeyboard.ui.theme.InkSub
import com.solterex.crushkeyboard.ui.theme.Line
import com.solterex.crushkeyboard.ui.theme.Rose
import com.solterex.crushkeyboard.ui.theme.RoseDark
import com.solterex.crushkeyboard.ui.theme.RoseSoft
import com.solterex.crushkeyboard.ui.theme.RoseSofter
import com.solterex.crushkeyboard.ui.theme.Surface
import com.solterex.crushkeyboard.ui.theme.TextOnDark
import com.solterex.crushkeyboard.ui.theme.Warn
import com.solterex.crushkeyboard.ui.theme.WarnSoft

// Shared building blocks of the companion app's screens: rose on a light canvas.

/** White rounded card with a thin border; content stacks vertically. */
@Composable
fun CrushCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape feeds clip, background and border so the three corners match. Clipping comes
    // before the background so the fill is rounded, and padding comes last so the content sits
    // inside the border.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(Surface).border(1.dp, Line, shape)
            .padding(contentPadding),
        content = content,
    )
}

/** Screen title, an optional line under it and an optional slot on the right. */
@Composable
fun PageHeader(title: String, subtitle: String = "", trailing: (@Composable () -> Unit)? = null) {
    // The row fills the width so the trailing slot is pushed to the right edge.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the titles all the width the trailing slot leaves, so a long subtitle
        // wraps instead of pushing the slot out.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            if (subtitle.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(subtitle, color = InkSub, fontSize = 12.5.sp, lineHeight = 18.sp)
            }
        }
        // The spacer is added only with a slot, so a header without one has no stray gap on the
        // right.
        if (trailing != null) {
            Spacer(Modifier.width(10.dp))
            trailing()
        }
    }
}

/** Small bold heading inside a card, with an optional grey hint after it. */
@Composable
fun SectionLabel(title: String, modifier: Modifier = Modifier, hint: String = "") {
    // The caller's modifier goes on the row, letting a screen pad or align the label as a whole.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
        if (hint.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            Text(hint, color = InkHint, fontSize = 11.5.sp)
        }
    }
}

/** Label above an input; required adds a rose asterisk. */
@Composable
fun FieldLabel(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = InkSub, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
        // The asterisk is a separate Text, so it keeps rose and bold whatever the label's colour.
        if (required) Text(" *", color = Rose, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}

/** Text input on the canvas tint with a grey hint while empty. Input longer than maxChars is cut. */
@Composable
fun CrushTextField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String = "",
    modifier: Modifier = Modifier,
    minHeight: Dp = 44.dp,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
    singleLine: Boolean = false,
    maxChars: Int = Int.MAX_VALUE,
    fontSize: Int = 15,
) {
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(maxChars)) },
        modifier = modifier.fillMaxWidth().heightIn(min = minHeight)
            .clip(RoundedCornerShape(12.dp)).background(Canvas)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        textStyle = TextStyle(color = Ink, fontSize = fontSize.sp, lineHeight = (fontSize + 7).sp),
        singleLine = singleLine,
        minLines = minLines,
        maxLines = if (singleLine) 1 else maxLines,
        cursorBrush = SolidColor(Rose),
        decorationBox = { inner ->
            Box {
                // The hint is drawn under the inner field in the same box and only while value is
                // empty, so it disappears at the first character.
                if (value.isEmpty()) Text(hint, color = InkMute, fontSize = fontSize.sp)
                inner()
            }
        },
    )
}

/** Full-width rose button; loading shows a spinner and blocks clicks. */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: Painter? = null,
) {
    // One flag drives both the faded colour and clickable, so a disabled button and a loading one
    // look and act alike except for the spinner.
    val active = enabled && !loading
    Box(
        modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
            .background(if (active) Rose else Rose.copy(alpha = 0.45f))
            .clickable(enabled = active, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While loading, the spinner takes the icon's place; the icon is never shown at the
            // same time.
            if (loading) {
                CircularProgressIndicator(Modifier.size(16.dp), color = TextOnDark, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            } else if (icon != null) {
                // A null content description leaves the icon out of accessibility; the label
                // carries the meaning.
                Icon(icon, null, Modifier.size(16.dp), tint = TextOnDark)
                Spacer(Modifier.width(7.dp))
            }
            Text(label, color = TextOnDark, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Quiet outlined button in rose. */
@Composable
fun GhostButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: Painter? = null) {
    // The same rounded shape is used for clip and border, so the rose outline follows the corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier.height(40.dp).clip(shape).background(Surface).border(1.dp, RoseSoft, shape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(14.dp), tint = RoseDark)
                Spacer(Modifier.width(6.dp))
            }
            Text(label, color = RoseDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Picks which of the two buttons BigActionButton draws.
 */
enum class CrushBtn { PRIMARY, GHOST }

/** A primary or ghost action in one call. */
@Composable
fun BigActionButton(modifier: Modifier, label: String, variant: CrushBtn = CrushBtn.PRIMARY, onClick: () -> Unit) {
    // Only label, onClick and modifier pass through, so enabled, loading and icon stay at their
    // defaults for both variants.
    if (variant == CrushBtn.PRIMARY) PrimaryButton(label, onClick, modifier)
    else GhostButton(label, onClick, modifier)
}

/** Pill that reads selected (rose fill) or not (white with border). */
@Composable
fun PillChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) means 50 percent, so the ends are fully round at any height.
    val shape = RoundedCornerShape(50)
    Box(
        Modifier.clip(shape).background(if (selected) Rose else Surface)
            .border(1.dp, if (selected) Rose else Line, shape)
            .clickable(onClick = onClick).padding(horizontal = 13.dp, vertical = 7.dp),
    ) {
        Text(
            text, color = if (selected) TextOnDark else Ink, fontSize = 12.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

/** Small coloured label. */
@Composable
fun Badge(text: String, bg: Color, fg: Color) {
    // Colours come from the caller; only the size, weight and pill shape are fixed.
    Text(
        text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(bg)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    )
}

/** Soft rose tip line. */
@Composable
fun HintBar(text: String) {
    // The row fills the width and centres the dot on the first line of text.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(RoseSofter)
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 5 dp rose dot marks the bar as a tip.
        Box(Modifier.size(5.dp).clip(CircleShape).background(Rose))
        Spacer(Modifier.width(7.dp))
        Text(text, color = InkSub, fontSize = 11.5.sp, lineHeight = 16.sp)
    }
}

/** Today's free uses left (or "会员"); a tap refreshes. */
@Composable
fun QuotaPill(remaining: Int, pro: Boolean, onClick: () -> Unit) {
    // pro wins: a member sees "会员" and remaining is not shown.
    Text(
        if (pro) "会员" else "今日剩 $remaining 次",
        color = RoseDark, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(RoseSoft)
            .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/** Red message with a close action; shows nothing for an empty message. */
@Composable
fun ErrorBar(message: String, onDismiss: () -> Unit) {
    // The early return composes nothing, so screens can place the bar unconditionally and just
    // clear the message to hide it.
    if (message.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DangerSoft)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets a long message wrap and keeps the close action at the right edge.
        Text(message, color = Danger, fontSize = 12.5.sp, lineHeight = 18.sp, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Text(
            "知道了", color = Danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(onClick = onDismiss)
                .padding(horizontal = 5.dp, vertical = 3.dp),
        )
    }
}

/** Icon, title and a line of guidance for an empty area. */
@Composable
fun EmptyState(icon: Painter, title: String, desc: String = "", modifier: Modifier = Modifier, compact: Boolean = false) {
    // compact shrinks every size: 16 dp vertical padding, a 44 dp circle and a 20 dp icon, against
    // 36, 56 and 26 dp otherwise.
    Column(
        modifier.fillMaxWidth().padding(vertical = if (compact) 16.dp else 36.dp, horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(if (compact) 44.dp else 56.dp).clip(CircleShape).background(RoseSoft),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(if (compact) 20.dp else 26.dp), tint = Rose) }
        Spacer(Modifier.height(12.dp))
        Text(title, color = Ink, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
        if (desc.isNotEmpty()) {
            Spacer(Modifier.height(5.dp))
            Text(desc, color = InkHint, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/** Pulsing placeholder card with the given number of grey lines. */
@Composable
fun ShimmerCard(lines: Int = 3, modifier: Modifier = Modifier) {
    // Alpha swings from 0.45 to 1 over 700 ms and back again for as long as the card is composed.
    val pulse by rememberInfiniteTransition(label = "shimmer").animateFloat(
        0.45f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "shimmerAlpha",
    )
    // The alpha is applied to the whole card, border included, so the placeholder fades as one
    // piece.
    CrushCard(modifier.alpha(pulse)) {
        Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
            repeat(lines) { i ->
                Box(
                    Modifier.fillMaxWidth(if (i == lines - 1) 0.6f else 1f).height(12.dp)
                        .clip(RoundedCornerShape(6.dp)).background(Line),
                )
            }
        }
    }
}

/** One-pixel divider. */
@Composable
fun HairLine(modifier: Modifier = Modifier) {
    // It fills the width of whatever contains it; the caller's modifier can pad or inset it.
    Box(modifier.fillMaxWidth().height(1.dp).background(Line))
}

/** Says the answer came from offline rules; the action asks again. */
@Composable
fun OfflineNotice(onRetry: () -> Unit) {
    // Warn colours separate this notice from ErrorBar's red; it always shows while composed.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(WarnSoft)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "AI 暂时没连上，这是离线规则给的结果", color = Warn, fontSize = 12.sp,
            modifier = Modifier.weight(1f),
        )
        // Retry is a small padded text target rather than a button, matching ErrorBar's close
        // action.
        Text(
            "再试一次", color = Warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clip(RoundedCornerShape(7.dp)).clickable(onClick = onRetry)
                .padding(horizontal = 5.dp, vertical = 3.dp),
        )
    }
}
