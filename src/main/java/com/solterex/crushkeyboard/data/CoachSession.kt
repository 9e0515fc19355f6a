package com.solterex.crushkeyboard.data

/** 一个独立的对话：自己的名称、专属资料、自己的历史消息三者绑定，互不串台 */
data class CoachSession(
    val id: String,
    val name: String,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val lastText: String = "",
    val msgCount: Int = 0,
    val hasProfile: Boolean = false,
)
