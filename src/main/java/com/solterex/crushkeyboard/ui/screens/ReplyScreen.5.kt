package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.Rhythm
import com.solterex.crushkeyboard.ui.theme.cool
import com.solterex.crushkeyboard.ui.theme.coolSoft
import com.solterex.crushkeyboard.ui.theme.good
import com.solterex.crushkeyboard.ui.theme.goodSoft
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.surface
import com.solterex.crushkeyboard.ui.theme.warn
import com.solterex.crushkeyboard.ui.theme.warnSoft

/**
 * One-line summary of the conversation rhythm: a level dot and label, an
 * optional short detail, and the level's advice aligned to the end.
 */
@Composable
private fun RhythmBar(report: Rhythm.Report) {
    // Accent color (dot, label, border) and soft background per level.
    val (accent, soft) = when (report.level) {
        // There is no else branch, so a new Level will not compile until it gets colors here.
        Rhythm.Level.HOT -> good to goodSoft
        Rhythm.Level.NORMAL -> cool to coolSoft
        // COOLING and SLOW share the warn colors; only the label tells them apart.
        Rhythm.Level.COOLING -> warn to warnSoft
        Rhythm.Level.SLOW -> warn to warnSoft
        Rhythm.Level.UNKNOWN -> inkHint to surface
    }
    // Clip, background and border use the same 12dp shape so the outline follows the rounded
    // corners. Padding comes last so it falls inside the tinted area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(soft)
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(accent)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            report.level.label,
            color = accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // An empty detail skips the " · " separator too, so no dangling dot follows the label.
        if (report.short().isNotEmpty()) {
            Text(
                " \u00b7 ${report.short()}",
                color = accent.copy(alpha = 0.75f),
                fontSize = 11.5.sp,
            )
        }
        // Takes all leftover width, so the advice sits at the end of the row however long the
        // label and detail are.
        Spacer(Modifier.weight(1f))
        Text(report.level.advice, color = inkSub, fontSize = 11.5.sp)
    }
}
