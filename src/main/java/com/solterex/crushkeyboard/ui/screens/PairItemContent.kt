/*
 * Draws one rounded, bordered card for a lazy list, built from a list of string pairs and a view
 * model. The caller passes an index; the card shows that pair's first string in corner brackets. A
 * tap writes both strings into the view model's reply fields, so each pair works as a preset.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.line
import com.solterex.crushkeyboard.ui.theme.surface
import com.solterex.crushkeyboard.vm.MainViewModel

class PairItemContent(
    private val items: List<Pair<String, String>>,
    private val vm: MainViewModel,
) {
    /**
     * Draws the quoted example at index [i]; tapping it fills in its input and scene.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must lie within items, or the list lookup throws.
        val pair = items[i]
        // Clipping comes before background, so the surface color follows the 12dp corners.
        // Clickable comes before padding, so taps on the padding also count.
        Box(
            modifier = Modifier
                .clip(shape = RoundedCornerShape(12.dp))
                .background(color = surface)
                .border(
                    width = 1.dp,
                    color = line,
                    shape = RoundedCornerShape(12.dp),
                )
                .clickable {
                    vm.replyInput = pair.first
                    // The second string is only copied here and is never displayed.
                    vm.replyScene = pair.second
                }
                .padding(
                    horizontal = 12.dp,
                    vertical = 9.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // For example, the pair ("hi", "cafe") shows as 「hi」.
            Text(
                text = "「${pair.first}」",
                color = ink,
                fontSize = 13.sp,
            )
        }
    }
}
