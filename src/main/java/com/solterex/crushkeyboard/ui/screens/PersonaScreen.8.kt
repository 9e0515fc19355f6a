package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.line

/** A five-segment meter row. Segments fill left to right. */
@Composable
private fun MeterRow(label: String, filled: Int, filledColor: androidx.compose.ui.graphics.Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 40dp label width makes the segments start at the same x in every row, whatever
        // the label length.
        Text(
            label,
            fontSize = 11.sp,
            color = inkHint,
            modifier = Modifier.width(40.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // Segments with index below filled are lit, so values under 0 light none and values
            // over 5 light all five; filled = 3 lights the first three.
            repeat(5) { i ->
                Box(
                    Modifier
                        .width(20.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (i < filled) filledColor else line),
                )
            }
        }
    }
}

/** A small vertical list of flag lines under a small label. */
@Composable
private fun FlagLines(title: String, lines: List<String>, accent: androidx.compose.ui.graphics.Color, icon: String) {
    Column {
        Text(
            title,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            color = accent,
        )
        // Inside this loop, line is the String and hides the imported line color. An empty list
        // shows only the title.
        lines.forEach { line ->
            Spacer(Modifier.height(3.dp))
            // Top alignment keeps the icon beside the first line when the text wraps.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // The fixed icon width gives every text line the same indent.
                Text(icon, fontSize = 11.sp, color = accent, modifier = Modifier.width(11.dp))
                Text(line, fontSize = 12.sp, color = inkSub, lineHeight = 18.sp)
            }
        }
    }
}
