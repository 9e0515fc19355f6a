package com.solterex.crushkeyboard.data

/**
 * Every field has a default, so RemoteConfig() with no arguments is valid: all feature switches
 * start on, minVersion is "1.0.0", the free daily limit is 10, and styles and scenes have fixed
 * lists.
 */
data class RemoteConfig(
    val version: Long = 0,
    val announcement: String = "",
    val forceUpdate: Boolean = false,
    val minVersion: String = "1.0.0",
    val apkUpdate: ApkUpdate = ApkUpdate(),
    // 各功能的线上开关
    val coachEnabled: Boolean = true,
    val replyEnabled: Boolean = true,
    val analyzeEnabled: Boolean = true,
    val polishEnabled: Boolean = true,
    val mbtiEnabled: Boolean = true,
    val phrasesEnabled: Boolean = true,
    val styles: List<String> = listOf("温柔", "俏皮", "直球"),
    val scenes: List<String> = listOf("暧昧", "恋爱", "职场", "朋友", "家人", "通用"),
    val privacyText: String = "",
    // 免费用户每日次数上限
    val freeDaily: Int = 10,
)
