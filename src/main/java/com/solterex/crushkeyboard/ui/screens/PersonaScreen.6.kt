package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.ui.components.GhostButton
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.cool
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.vm.MainViewModel

private fun analyze(vm: MainViewModel, persona: Persona) {
    vm.analyzeHer(persona.id)
}

private fun importRaw(
    vm: MainViewModel, persona: Persona,
    pasteOpen: MutableState<Boolean>, ptxt: MutableState<String>, raw: String,
) {
    val added = importTranscript(vm, persona.id, raw)
    // The paste panel closes whatever the import returned, before the reloads.
    pasteOpen.value = false
    // Messages and personas are both reloaded so that each reflects the imported transcript.
    vm.loadMessages(persona.id)
    vm.reloadPersonas()
    // The draft is cleared only when the import added at least one entry, so an import that adds
    // nothing leaves the pasted text in place to edit and retry.
    if (added > 0) ptxt.value = ""
}

// Role chips with message count, the draft text entry, and the save / clear buttons.
@Composable
private fun ColumnScope.MessageEntry(
    messages: SnapshotStateList<*>,
    role: MutableState<String>,
    ptxt: MutableState<String>,
    vm: MainViewModel,
    persona: Persona,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The role is kept as the literal "her" or "me", and each chip is selected by comparing
        // against that same string.
        RoleChip("她说", role.value == "her", rose) { role.value = "her" }
        RoleChip("我说", role.value == "me", cool) { role.value = "me" }
        Spacer(Modifier.weight(1f))
        Text(
            "${messages.size} 条",
            Modifier.align(Alignment.CenterVertically),
            color = inkHint, fontSize = 11.sp,
        )
    }
    Spacer(Modifier.height(8.dp))
    BasicTextField(
        value = ptxt.value,
        onValueChange = { ptxt.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(canvas)
            .padding(horizontal = 11.dp, vertical = 10.dp),
        textStyle = TextStyle(color = ink, fontSize = 14.sp, lineHeight = 20.sp),
        decorationBox = { inner ->
            if (ptxt.value.isEmpty()) {
                // The hint shows only while the draft is empty and is drawn beneath the input
                // field.
                Text("粘贴她刚说的话…", color = inkHint, fontSize = 14.sp)
            }
            inner()
        },
    )
    Spacer(Modifier.height(9.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
        PrimaryButton(
            "保存这条",
            {
                // Blank or whitespace-only drafts save nothing and stay in the field; the draft is
                // cleared only after addMessage has been called.
                if (ptxt.value.isNotBlank()) {
                    vm.addMessage(role.value, ptxt.value)
                    ptxt.value = ""
                }
            },
            Modifier.weight(1f),
        )
        // The clear button appears only when there are messages.
        if (messages.isNotEmpty()) {
            GhostButton("清空", { vm.clearChat(persona.id) }, Modifier.width(74.dp))
        }
    }
}
