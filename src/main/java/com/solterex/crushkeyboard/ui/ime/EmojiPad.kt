/*
 * Draws the keyboard's emoji panel: a strip of group tabs with an "ABC" button that returns to the
 * letter keys, a hairline, and then a nine-column grid of emojis for the chosen tab. The chosen
 * tab and whether the panel is open are both kept in the shared ImeUiState, which this code reads
 * and also writes directly when a tab or "ABC" is tapped. Tab 0 shows the caller's frequent list,
 * and every other tab takes its emojis from EmojiGroups. A tapped emoji is passed to onPick.
 * ToolButton is a small glyph button, and EmojiButton reuses it for the smiley toggle.
 */
package com.solterex.crushkeyboard.ui.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solterex.crushkeyboard.ime.ImeUiState
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.surface

/**
 * Sets the grid's column count and is also the divisor in the row-count calculation, so the two
 * always agree.
 */
private const val COLS = 9
/**
 * Sets the smallest row height for a cell, used as the lower clamp when the panel height is shared
 * between rows.
 */
private val EMOJI_CELL = 40.dp

/**
 * The height is fixed by the caller; the tab strip and hairline take their share first, and the
 * grid area gets the weighted remainder.
 */
@Composable
fun EmojiPad(
    ui: ImeUiState,
    frequent: List<String>,
    height: Dp,
    onPick: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().height(height).background(surface),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().height(30.dp).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Each title's position is compared with ui.emojiTab, so the title at index 0 is the
            // tab that shows the frequent list.
            EmojiGroups.titles.forEachIndexed { idx, title ->
                val sel = idx == ui.emojiTab
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (sel) roseSoft else canvas)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { ui.emojiTab = idx }
                        .padding(horizontal = 9.dp, vertical = 3.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = title,
                        color = if (sel) roseDark else inkHint,
                        fontSize = 11.5.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = 1,
                    )
                }
            }
            // The weighted spacer takes up the leftover width, which pushes the "ABC" button to
            // the right end of the strip.
            Spacer(Modifier.weight(1f))
            // Back to the letter keys.
            Box(
                modifier = Modifier
                    .height(24.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(rose)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { ui.emojiOpen = false }
                    .padding(horizontal = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text("ABC", color = surface, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
        KeyHairLine()
        // Tab 0 is the only tab whose contents come from the caller and not from EmojiGroups.
        val emojis = if (ui.emojiTab == 0) frequent else EmojiGroups.at(ui.emojiTab)
        // The available height is divided evenly into rows, with the cell size
        // kept within bounds; the grid is centred in whatever is left over.
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 2.dp),
        ) {
            // Works out the rows by rounding up: for example, 20 emojis give (20 + 8) / 9 = 3
            // rows. An empty list gives 0, which is raised to 1 so the next line never divides by
            // zero.
            val rows = ((emojis.size + COLS - 1) / COLS).coerceAtLeast(1)
            // For example, 150dp over 3 rows gives 50dp. A single row in 200dp is capped at 64dp,
            // and many rows are held at 40dp, in which case the grid can be taller than the box.
            val cell = (maxHeight / rows.toFloat()).coerceIn(EMOJI_CELL, 64.dp)
            // Adds the 1dp gaps between rows to match spacedBy(1.dp): 3 rows of 50dp give 150 + 2
            // = 152dp.
            val gridHeight = cell * rows.toFloat() + 1.dp * (rows - 1).toFloat()
            // The glyph size follows the cell size: a 50dp cell gives 42.5sp and a 40dp cell gives
            // 34sp, kept between 22 and 46.
            val cellText = (cell.value * 0.85f).coerceIn(22f, 46f).sp
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(COLS),
                    modifier = Modifier.fillMaxWidth().height(gridHeight).padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                    horizontalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Each cell's height is fixed to the computed cell size, and its width comes
                    // from the fixed column count.
                    items(emojis) { e ->
                        Box(
                            modifier = Modifier
                                .height(cell)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                ) { onPick(e) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(text = e, fontSize = cellText, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/** Smiley toggle button. */
@Composable
fun EmojiButton(selected: Boolean, onClick: () -> Unit) = ToolButton("☺", selected, onClick)

/**
 * A 26 by 24 dp tap target with no ripple; it is tinted rose only when selected and is transparent
 * otherwise.
 */
@Composable
fun ToolButton(glyph: String, selected: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(26.dp, 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) roseSoft else Color.Transparent)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = glyph, color = if (selected) roseDark else inkSub, fontSize = 15.sp, maxLines = 1)
    }
}
