/*
 * Draws one pill-shaped quick-reply chip for the string at index i of items. Tapping it shows no
 * ripple or pressed highlight. The 13dp corner radius is half the 26dp height, so both ends are
 * fully round.
 */
package com.solterex.crushkeyboard.ui.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.line
import com.solterex.crushkeyboard.ui.theme.surface

/** A quick-reply chip; tapping it passes its text to [onQuick]. */
@Composable
fun LazyItemScope.IdlePanelItemContent(
    i: Int,
    items: List<String>,
    onQuick: (String) -> Unit,
) {
    // Throws if i is outside items, so the caller must pass an index from this same list.
    val s = items[i]
    val source = remember { MutableInteractionSource() }
    // Keyed on onQuick and s, so the click lambda is rebuilt only when the callback or chip text
    // changes. This keeps the clickable modifier stable across recompositions.
    val onClick = remember(onQuick, s) { { onQuick(s) } }
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(RoundedCornerShape(13.dp))
            .background(surface)
            .border(1.dp, line, RoundedCornerShape(13.dp))
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = s, color = inkSub, fontSize = 12.sp)
    }
}
