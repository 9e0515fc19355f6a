package com.solterex.crushkeyboard.ui.screens

import androidx.compose.runtime.MutableIntState

// Writes an integer value into a mutable state holder.
private fun setIntState(state: MutableIntState, value: Int) {
    // Assigning intValue avoids boxing and triggers recomposition of composables reading it.
    state.intValue = value
}
