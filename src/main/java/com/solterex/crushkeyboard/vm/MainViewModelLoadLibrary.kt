package com.solterex.crushkeyboard.vm

import com.solterex.crushkeyboard.data.ApiClient

internal suspend fun MainViewModel.loadLibraryPhrases(scene: String) {
    try {
        val (total, items, scenes) = ApiClient.getPhrases(scene)
        // Cleared only after a successful fetch, so failures keep the old items.
        libraryItems.clear()
        libraryItems.addAll(items)
        libraryTotal = total
        // An empty scene list keeps the previous scenes.
        if (scenes.isNotEmpty()) libraryScenes = scenes
    } catch (e: Exception) {
        libraryError = e.message ?: "加载失败"
    } finally {
        libraryLoading = false
    }
}
