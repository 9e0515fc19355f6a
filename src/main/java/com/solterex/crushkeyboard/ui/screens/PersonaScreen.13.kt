package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.components.SectionLabel
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint

// Labelled text field with a placeholder; taller when more than one line is allowed.
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    maxLines: Int = 1,
) {
    Column(Modifier.fillMaxWidth()) {
        // An empty label drops the spacer too, leaving no 6dp gap above the field.
        if (label.isNotEmpty()) {
            SectionLabel(label)
            Spacer(Modifier.height(6.dp))
        }

        // Modifier order matters: clip comes before background so the fill gets the rounded
        // corners, and padding comes after so it insets the text inside the fill.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            maxLines = maxLines,
            textStyle = TextStyle(color = ink, fontSize = 14.sp, lineHeight = 20.sp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (maxLines > 1) 66.dp else 42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(canvas)
                .padding(horizontal = 11.dp, vertical = 10.dp),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    // Shown only while the value is empty; inner() below runs every time, so the
                    // editable text is always composed.
                    Text(placeholder, color = inkHint, fontSize = 13.sp)
                }
                inner()
            },
        )
    }
}
