package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.theme.cool
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft

// Draws one persona entry: avatar, name, badges, stage/goal/pace line, tags and memory summary.
@Composable
fun PersonaCard(
    persona: Persona,
    selected: Boolean,
    sameName: Boolean = false,
    onClick: () -> Unit,
) {
    CrushCard(
        modifier = Modifier
            .clickable(onClick = onClick)
            .then(if (selected) Modifier.border(1.5.dp, rose, RoundedCornerShape(18.dp)) else Modifier),
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(persona.name, selected)
            Spacer(Modifier.width(12.dp))
            // Weight makes the text column take the width left after the avatar and gap.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(persona.name, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The same-name and current badges are independent. Both can show, with
                    // same-name always first.
                    if (sameName) {
                        Spacer(Modifier.width(7.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color(0xFFF3F4F6))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text("同名", color = inkHint, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    if (selected) {
                        Spacer(Modifier.width(7.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(roseSoft)
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text("当前", color = roseDark, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.height(5.dp))
                // Blank fields are dropped before joining, so no separator is doubled or left
                // hanging. For example, stage "A", goal "" and pace "C" give "A · C". If all three
                // are blank, the Text is still laid out with an empty string.
                val line = listOf(persona.stage, persona.goal, persona.pace)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(line, color = inkSub, fontSize = 12.sp)
            }
        }
        // The spacer sits inside the check, so a persona without tags leaves no extra gap.
        if (persona.tags.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first four tags are shown and the rest are not indicated. The Row does
                // not wrap, so long tags can still run past the card edge.
                persona.tags.take(4).forEach { tag ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(roseSoft.copy(alpha = 0.7f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(tag, color = roseDark, fontSize = 11.sp)
                    }
                }
            }
        }
        // The summary is capped at two lines, prefix included.
        if (persona.summary.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "记忆 · ${persona.summary}",
                color = inkHint,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(9.dp))
        Text(
            text = when {
                // Any count of zero or below falls to the empty-history prompt. The colour below
                // tests the same condition, so keep the two in step.
                persona.msgCount > 0 -> "已存 ${persona.msgCount} 条聊天"
                else -> "还没有聊天记录，进去可以补"
            },
            color = if (persona.msgCount > 0) cool else inkHint,
            fontSize = 11.sp,
        )
    }
}
