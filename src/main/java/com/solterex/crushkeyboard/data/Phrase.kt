/*
 * Holds one phrase: numeric id, scene, trigger, text and allowed styles.
 */
package com.solterex.crushkeyboard.data

data class Phrase(
    val id: Int,
    val scene: String,
    val trigger: String,
    val text: String,
    val styles: List<String>,
)
