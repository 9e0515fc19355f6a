/*
 * Holds a fixed catalogue of emoji tabs. Each group pairs a tab title with its emoji, titles
 * supplies the tab labels in order, and at turns a tab index into that tab's list. Group 0 is the
 * SEED set, which EmojiStore also uses as padding.
 */
package com.solterex.crushkeyboard.ui.ime

object EmojiGroups {
    private val SEED = listOf(
        "😂", "😊", "🥰", "😘", "😍", "🤗", "😳", "😅",
        "🙈", "👀", "❤️", "💕", "🌹", "✨", "🥺", "😭",
        "😴", "🙄", "👍", "🤝", "😆", "😉", "😌", "😔",
        "😢", "😤", "🤔", "🥱", "😱", "😶", "🤭", "😏",
        "🙏", "👏", "💪", "🎉",
    )

    /**
     * Order matters: a group's position is its tab index, so index 0 must stay the common set.
     */
    val groups: List<Pair<String, List<String>>> = listOf(
        "常用" to SEED,
        "爱心" to listOf("❤️", "🧡", "💛", "💚", "💙", "💜", "🖤", "🤍", "🤎", "💔", "❣️", "💕", "💞", "💓", "💗", "💖", "💘", "💝", "💟", "♥️", "🌹", "🌷", "🌸", "💐", "🫶", "💌", "💋", "💍"),
        "亲昵" to listOf("😘", "😗", "😙", "😚", "🥰", "😍", "🤗", "🫂", "😻", "🙈", "😳", "🥺", "😚", "🤭", "😏", "😽", "👩‍❤️‍👨", "💑", "🎀", "🧸"),
        "情绪" to listOf("😊", "😄", "😁", "😆", "🥲", "😉", "😌", "😔", "😞", "😢", "😭", "😤", "😠", "🤔", "🙄", "😴", "🥱", "😅", "😰", "😱", "🤯", "😮‍💨", "😶", "🫠", "😵‍💫"),
        "日常" to listOf("👍", "👌", "✌️", "🙏", "🤝", "👏", "🙌", "💪", "🍚", "🍜", "🍰", "☕", "🍺", "🌙", "☀️", "🌧️", "🎵", "🎁", "📱", "🚗", "🏃", "🛌", "💤", "🔥", "🎉", "✅", "❓", "❗"),
    )

    val titles = groups.map { it.first }

    /**
     * Bad indexes are clamped rather than thrown: with five groups, -1 gives group 0 and 9 gives
     * group 4.
     */
    fun at(tab: Int): List<String> = groups[tab.coerceIn(0, groups.lastIndex)].second
}
