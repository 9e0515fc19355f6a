/*
 * Wraps content in MaterialTheme with a light color scheme built from the palette, so Material
 * components take rose as primary, canvas as background and ink for text.
 */
package com.solterex.crushkeyboard.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Any slot not set here keeps the lightColorScheme default.
 */
private val CrushColors = lightColorScheme(
    primary = Rose, onPrimary = TextOnDark, primaryContainer = RoseSoft, onPrimaryContainer = RoseDeep,
    secondary = Cool, onSecondary = TextOnDark, background = Canvas, onBackground = Ink,
    surface = Surface, onSurface = Ink, surfaceVariant = RoseSofter, onSurfaceVariant = InkSub,
    outline = Line, error = Danger, onError = TextOnDark,
)

@Composable
fun CrushTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = CrushColors, content = content)
}
