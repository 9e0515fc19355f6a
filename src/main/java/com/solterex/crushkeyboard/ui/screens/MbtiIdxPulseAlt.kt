/*
 * File-private copy that waits 160 ms, then stores i + 1.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun mbtiIdxPulseAlt(i: Int, idx: MutableState<Int>) {
  delay(160)
  idx.value = i + 1
}
