/*
 * Supplies the lifecycle, ViewModel store and saved-state registry that Compose views need from a
 * host, with the lifecycle driven by hand. onCreate restores an empty saved state and jumps
 * straight to RESUMED. onDestroy moves to DESTROYED and clears any ViewModels in the store.
 */
package com.solterex.crushkeyboard.ime

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

/** Minimal Lifecycle / ViewModelStore / SavedStateRegistry owner for hosting Compose views. */
class ImeOwner : LifecycleOwner, ViewModelStoreOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    private val controller = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore: ViewModelStore get() = store
    override val savedStateRegistry: SavedStateRegistry get() = controller.savedStateRegistry

    fun onCreate() {
        // Restore runs while the lifecycle is still INITIALIZED; passing null starts with no saved
        // state.
        controller.performRestore(null)
        // Go straight to RESUMED so hosted Compose content is active.
        registry.currentState = Lifecycle.State.RESUMED
    }
    fun onDestroy() {
        registry.currentState = Lifecycle.State.DESTROYED
        store.clear()
    }
}
