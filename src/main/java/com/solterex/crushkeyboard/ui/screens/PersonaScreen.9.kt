package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.ChatMsg
import com.solterex.crushkeyboard.ui.components.BigActionButton
import com.solterex.crushkeyboard.ui.components.CrushBtn
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.theme.Mono
import com.solterex.crushkeyboard.ui.theme.coolSoft
import com.solterex.crushkeyboard.ui.theme.inkMute
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.line
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.surface

/**
 * Selected chips fill with the given colour and use white semibold text. Unselected chips use the
 * surface colour with a line-coloured border.
 */
@Composable
private fun RoleChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    // RoundedCornerShape(50) is 50 percent, which gives a pill shape. Passing null as the
    // indication turns off the ripple, so selection shows only through the fill, border and text
    // colours.
    Box(Modifier.clip(RoundedCornerShape(50)).background(if (selected) color else surface).border(1.dp, if (selected) color else line, RoundedCornerShape(50)).clickable(remember { MutableInteractionSource() }, null, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)) { Text(label, color = if (selected) Color.White else inkSub, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) }
}

// Own messages ("me") sit on the right with the small corner bottom-right; others on the left.
@Composable
internal fun Bubble(msg: ChatMsg) {
    // Only the exact role string "me" counts as the user's own message. Any other role, including
    // a different letter case, is drawn on the left as the other side.
    val me = msg.role == "me"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (me) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = if (me) 4.dp else 14.dp, bottomStart = if (me) 14.dp else 4.dp))
                .background(if (me) coolSoft else roseSoft)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) { Text(msg.text, fontSize = 13.5.sp, lineHeight = 19.sp, color = if (me) Color(0xFF2C4A80) else Color(0xFF7A2E45)) }
    }
}

@Composable
private fun ImportPanel(onImport: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    CrushCard(padding = PaddingValues(12.dp)) {
        Text("Paste an exported chat below and tap Import. The chat turns into a role-tagged conversation you can chart, coach, and train your assistant on.", fontSize = 12.5.sp, color = inkSub, lineHeight = 17.sp)
        Spacer(Modifier.height(8.dp))
        // The field starts at 3 lines and grows to 6, then scrolls its contents. Text is shown in
        // the monospace font.
        OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = false, minLines = 3, maxLines = 6, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Paste exported chat here…", fontSize = 13.sp, color = inkMute) }, textStyle = TextStyle(fontFamily = Mono, fontSize = 12.sp))
        Spacer(Modifier.height(8.dp))
        // Blank or whitespace-only input is ignored. Otherwise the raw text is passed on
        // untrimmed, and the field is not cleared, so tapping again imports the same text again.
        BigActionButton(Modifier.fillMaxWidth(), "Import Chat", variant = CrushBtn.PRIMARY) { if (text.isNotBlank()) onImport(text) }
    }
}
