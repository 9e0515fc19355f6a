/*
 * Holds the app's fixed palette: a rose accent family, ink shades for text, light backgrounds and
 * lines, and good, cool, warn and danger colors, each with a pale "Soft" partner for backgrounds,
 * plus a monospace font.
 */
package com.solterex.crushkeyboard.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// 玫瑰色配浅底：正文用深墨色，保证可读。
val Rose = Color(0xFFD6457A)
val RoseDark = Color(0xFFB02E5E)
val RoseDeep = Color(0xFF8C1F47)
val RoseSoft = Color(0xFFFBE3EC)
val RoseSofter = Color(0xFFFDF1F5)
val Ink = Color(0xFF2B2228)
val InkSub = Color(0xFF5E5259)
val InkHint = Color(0xFF8E838A)
val InkMute = Color(0xFFB3AAB0)
val Canvas = Color(0xFFFBF7F8)
val Surface = Color(0xFFFFFFFF)
val Line = Color(0xFFEDE4E8)
val Good = Color(0xFF2E8B57)
val GoodSoft = Color(0xFFE3F4EA)
val Cool = Color(0xFF3B6FB6)
val CoolSoft = Color(0xFFE4EDF8)
val Warn = Color(0xFFC7811A)
val WarnSoft = Color(0xFFFCF0DC)
val Danger = Color(0xFFC8323C)
val DangerSoft = Color(0xFFFBE2E3)
/**
 * White, used in the theme for text and icons on the rose, cool and danger fills.
 */
val TextOnDark = Color(0xFFFFFFFF)
val Mono = FontFamily.Monospace
