/*
 * Draws one session row as a SessionCard and wires its actions to shared state. Open calls
 * vm.openCoachSession with the session id; rename and profile store the session in editing, delete
 * stores it in target, and each then sets dialog to "rename", "profile" or "delete".
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solterex.crushkeyboard.data.CoachSession
import com.solterex.crushkeyboard.vm.MainViewModel

class SessionListItemContent(
    private val items: List<Any?>,
    private val vm: MainViewModel,
    private val editing: MutableState<CoachSession?>,
    private val dialog: MutableState<String?>,
    private val target: MutableState<CoachSession?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a CoachSession, or this cast throws.
        val s = items[index] as CoachSession
        val onOpen: () -> Unit = { vm.openCoachSession(s.id) }
        val onRename: () -> Unit = { editing.value = s; dialog.value = "rename" }
        val onProfile: () -> Unit = { editing.value = s; dialog.value = "profile" }
        val onDelete: () -> Unit = { target.value = s; dialog.value = "delete" }
        SessionCard(
            session = s,
            onOpen = onOpen,
            onRename = onRename,
            onEditProfile = onProfile,
            onDelete = onDelete,
        )
    }
}
