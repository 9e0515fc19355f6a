/*
 * Gives the screens lowercase getters that return the capitalised colors from Color.kt. JvmName
 * sets the name of the class Java callers see these top-level properties in.
 */
@file:JvmName("ColorAliases")

package com.solterex.crushkeyboard.ui.theme

// 另一种写法，指向同一组颜色。
val rose get() = Rose
val roseDark get() = RoseDark
val roseSoft get() = RoseSoft
val roseSofter get() = RoseSofter
val ink get() = Ink
val inkSub get() = InkSub
val inkHint get() = InkHint
val inkMute get() = InkMute
val canvas get() = Canvas
val surface get() = Surface
val line get() = Line
val good get() = Good
val goodSoft get() = GoodSoft
val cool get() = Cool
val coolSoft get() = CoolSoft
val warn get() = Warn
val warnSoft get() = WarnSoft
val danger get() = Danger
