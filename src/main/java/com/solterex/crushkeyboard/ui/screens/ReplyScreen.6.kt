package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.theme.Ink
import com.solterex.crushkeyboard.ui.theme.InkHint
import com.solterex.crushkeyboard.ui.theme.Line
import com.solterex.crushkeyboard.ui.theme.Rose
import com.solterex.crushkeyboard.ui.theme.RoseDark
import com.solterex.crushkeyboard.ui.theme.RoseSoft
import com.solterex.crushkeyboard.ui.theme.RoseSofter
import com.solterex.crushkeyboard.ui.theme.Surface

// Persona strip: a bordered row showing the chosen persona's avatar,
// a status line and an edit action.
@Composable
private fun PersonaStrip(
    selectedName: String?,
    selectedState: String?,
    selectedSnippet: String?,
    chatCount: Int,
    onPick: () -> Unit,
    onEdit: () -> Unit = onPick,
) {
    val shape = RoundedCornerShape(14.dp)
    // A blank name counts as no selection, so whitespace-only names get the empty-state text and
    // the plus avatar.
    val hasSelection = !selectedName.isNullOrBlank()
    val title = when {
        !hasSelection -> "选一个她，回复才接得上"
        // The count suffix only appears for a positive chatCount. Zero or negative counts use the
        // plain title.
        chatCount > 0 -> "正在和 $selectedName 聊 · 已存 $chatCount 条"
        else -> "正在和 $selectedName 聊"
    }
    // Null and blank parts are dropped before joining. With state "A" and a blank snippet the line
    // reads "A". If both are missing, the hint text is used instead.
    val detail = if (hasSelection) {
        listOfNotNull(selectedState, selectedSnippet)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { "点一下看现在该做什么" }
    } else {
        "建档案：她是谁、聊到哪、你想往哪走"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (hasSelection) RoseSofter else Surface)
            .border(1.dp, if (hasSelection) RoseSoft else Line, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this tappable area all leftover width, so the trailing action keeps its
        // natural size.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .clickable { onPick() }
                .padding(end = 8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(if (hasSelection) Rose else RoseSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The !! cannot throw here, because hasSelection is only true when selectedName is
                // non-null and not blank.
                Text(
                    text = if (hasSelection) selectedName!!.take(1) else "＋",
                    color = if (hasSelection) Color.White else Rose,
                    fontSize = if (hasSelection) 14.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = Ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    detail,
                    color = InkHint,
                    fontSize = 11.sp,
                )
            }
        }
        // This is a second tap target calling onEdit. onEdit defaults to onPick, so both areas act
        // the same unless the caller passes a separate edit handler.
        Text(
            if (hasSelection) "换 / 改" else "去建",
            color = RoseDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .clickable { onEdit() }
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
