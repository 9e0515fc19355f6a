/*
 * Removes the lifecycle observer from its owner when the Compose disposable effect ends.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ImeSetupDispose(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver
) : DisposableEffectResult {
  override fun dispose() {
    // After this, the observer receives no further lifecycle events.
    owner.lifecycle.removeObserver(observer)
  }
}
