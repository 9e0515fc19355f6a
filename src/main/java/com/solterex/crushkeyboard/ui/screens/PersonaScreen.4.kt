package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft

// Round badge showing the first character of a name, with a fallback
// character when the name is blank.
@Composable
private fun Avatar(
    name: String,
    selected: Boolean,
) {
    // Selected swaps to the solid rose fill, so the text colour switches to white below to stay
    // readable.
    val bg = if (selected) rose else roseSoft
    val fg = if (selected) Color.White else roseDark
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // Only the first character is tested, so an empty name or one starting with whitespace ("
        // Ann") shows the fallback character.
        Text(
            name.take(1).ifBlank { "\u5979" },
            color = fg,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
