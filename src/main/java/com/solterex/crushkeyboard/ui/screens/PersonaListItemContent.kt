package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.vm.MainViewModel

// Item content for the persona list: a card per persona, flagged as active when it is the
// view model's active persona and as a duplicate when another persona shares its name.
class PersonaListItemContent(
    private val items: List<Persona>,
    private val vm: MainViewModel,
    private val onOpen: (Persona) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val p = items[index]

        // Counts over vm.personas, not items; two personas sharing a name are both flagged, a lone
        // name is not.
        val dup =
            vm.personas.count { persona ->
                persona.name == p.name
            } > 1
        // No card is active while activePersona is null.
        val active = vm.activePersona?.id == p.id
        // The click lambda is rebuilt only when onOpen or p changes.
        val onClick = remember(onOpen, p) { { onOpen(p) } }

        PersonaCard(
            p,
            active,
            dup,
            onClick,
        )
    }
}
