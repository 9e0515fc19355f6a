package com.solterex.crushkeyboard.ui.screens

// A question with two answer options.
data class Question(val text: String, val a: String, val b: String)
