package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.HerProfile
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.cool
import com.solterex.crushkeyboard.ui.theme.danger
import com.solterex.crushkeyboard.ui.theme.good
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.roseSofter
import com.solterex.crushkeyboard.ui.theme.warn

// Card that shows her profile: stage guess, summary, meters, pace and tone,
// interest tags, flag lists and the next safe topic. Empty sections are skipped.
@Composable private fun HerProfileCard(profile: HerProfile) {
    CrushCard(contentPadding = PaddingValues(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("她是这样的人", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(7.dp))
            if (profile.stageGuess.isNotBlank()) {
                // RoundedCornerShape(50) is 50 percent of the size, which gives a pill shape; the
                // tag is skipped when the stage guess is blank.
                Box(Modifier.clip(RoundedCornerShape(50)).background(roseSoft).padding(horizontal = 8.dp, vertical = 2.dp)) { Text(profile.stageGuess, color = roseDark, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
            }
            // The weighted spacer takes the leftover width, pushing the offline label to the right
            // end of the header row.
            Spacer(Modifier.weight(1f))
            // The label appears only when source is exactly "offline"; any other value shows
            // nothing.
            if (profile.source == "offline") Text("离线推断", color = inkHint, fontSize = 10.sp)
        }
        if (profile.who.isNotBlank()) { Spacer(Modifier.height(9.dp)); Text(profile.who, color = ink, fontSize = 13.5.sp, lineHeight = 21.sp) }
        // 量表
        if (profile.warmth > 0 || profile.initiative > 0 || profile.openness > 0) {
            Spacer(Modifier.height(12.dp))
            MeterRow("热度", profile.warmth, rose)
            if (profile.initiative > 0) { Spacer(Modifier.height(6.dp)); MeterRow("主动性", profile.initiative, cool) }
            if (profile.openness > 0) { Spacer(Modifier.height(6.dp)); MeterRow("开放度", profile.openness, good) }
        }
        // Pace and tone each add a line only when non-blank, and nothing is drawn if both are
        // blank. For example, pace "慢" with blank tone gives the single line "节奏 · 慢".
        listOfNotNull(profile.pace.takeIf { it.isNotBlank() }?.let { "节奏 · $it" }, profile.tone.takeIf { it.isNotBlank() }?.let { "说话 · $it" })
            .takeIf { it.isNotEmpty() }?.let { lines -> Spacer(Modifier.height(11.dp)); Text(lines.joinToString("\n"), color = inkSub, fontSize = 12.sp, lineHeight = 18.sp) }
        if (profile.interests.isNotEmpty()) {
            Spacer(Modifier.height(11.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Only the first five interests are shown, all in one non-wrapping row.
                profile.interests.take(5).forEach { t -> Box(Modifier.clip(RoundedCornerShape(50)).background(canvas).padding(horizontal = 8.dp, vertical = 3.dp)) { Text(t, color = inkSub, fontSize = 10.5.sp) } }
            }
        }
        // The flag sections keep this fixed order, and each is skipped when its list is empty.
        if (profile.greenFlags.isNotEmpty()) { Spacer(Modifier.height(12.dp)); FlagLines("好信号", profile.greenFlags, good, "✓") }
        if (profile.redFlags.isNotEmpty()) { Spacer(Modifier.height(9.dp)); FlagLines("要警惕", profile.redFlags, warn, "!") }
        if (profile.pending.isNotEmpty()) { Spacer(Modifier.height(9.dp)); FlagLines("没聊完的", profile.pending, cool, "·") }
        if (profile.avoid.isNotEmpty()) { Spacer(Modifier.height(9.dp)); FlagLines("别碰", profile.avoid, danger, "×") }
        if (profile.nextSafeTopic.isNotBlank()) {
            Spacer(Modifier.height(11.dp))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(roseSofter).padding(11.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) { Text("下一轮安全话题", color = rose, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.width(7.dp)); Text(profile.nextSafeTopic, color = roseDark, fontSize = 12.5.sp) }
            }
        }
    }
}
