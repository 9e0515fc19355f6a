package com.solterex.crushkeyboard.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.rose

// Polish-result block: a card listing the numbered polished lines, where
// tapping a line copies it and shows a toast.

@Composable
private fun PolishBlock(list: List<String>) {
    // These locals are read here because the click lambda is not composable and cannot read them
    // itself.
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    CrushCard(contentPadding = PaddingValues(15.dp)) {
        Column {
            Text(
                "\u6da6\u8272\u7248\u672c",
                color = inkSub,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(10.dp))
            list.forEachIndexed { index, line ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // Only the line text is copied, not its number. The clip comes before
                            // clickable so the press ripple keeps the rounded corners. Padding
                            // comes after, so the padded area is still tappable.
                            clipboard.setText(AnnotatedString(line))
                            Toast.makeText(ctx, "\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show()
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Numbers are 1-based: index 0 shows "1". The fixed width lines up the text
                    // column across rows.
                    Text(
                        "${index + 1}",
                        color = rose,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(16.dp)
                    )
                    Text(
                        line,
                        color = ink,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }
                // The divider goes only between rows, so a single line gets none and the last row
                // has nothing under it. An empty list shows just the header.
                if (index != list.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(canvas)
                    )
                }
            }
        }
    }
}
