package com.solterex.crushkeyboard.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.vm.MainViewModel

// Shows the editor while a persona is being created or edited, the detail view while a persona
// is selected, and the persona list otherwise.
@Composable
fun PersonaScreen(vm: MainViewModel, onBack: () -> Unit) {
    // Saving clears editing, creatingNew and selected together, so a save always returns to the
    // list.
    var editing by remember { mutableStateOf<Persona?>(null) }
    var selected by remember { mutableStateOf<Persona?>(null) }
    var creatingNew by remember { mutableStateOf(false) }

    when {
        // editing is null when a new persona is being created
        creatingNew || editing != null -> PersonaEditor(
            editing,
            { creatingNew = false; editing = null },
            { vm.savePersona(it); creatingNew = false; editing = null; selected = null },
        )
        selected != null -> {
            // Looks up the current copy by id so the detail view reflects later saves; if the id
            // is no longer in the list, the copy captured at selection is shown instead.
            val sel = vm.personas.find { it.id == selected!!.id } ?: selected!!
            PersonaDetail(
                vm,
                sel,
                { selected = null },
                { editing = it },
            )
        }
        else -> PersonaList(
            vm,
            onBack,
            { creatingNew = true },
            { p ->
                vm.selectPersona(p.id); vm.loadMessages(p.id)
                selected = p
            },
        )
    }
}
