package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.ui.components.EmptyState
import com.solterex.crushkeyboard.ui.components.GhostButton
import com.solterex.crushkeyboard.ui.components.PageHeader
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.vm.MainViewModel

// Persona list screen: header, back/new buttons, and either an empty state
// or the list of saved personas.
@Composable
private fun PersonaList(
    model: MainViewModel,
    onBack: () -> Unit,
    onNew: () -> Unit,
    onSelect: (Persona) -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            .padding(horizontal = 18.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        PageHeader("她是谁", "建好档案，AI 才能接着聊、说得准。记录只存在你手机里。")
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GhostButton("← 返回", onClick = onBack)
            // The weighted spacer takes all leftover width, pushing the new button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            PrimaryButton("＋ 新建", onClick = onNew, modifier = Modifier.width(112.dp))
        }
        Spacer(Modifier.height(14.dp))
        if (model.personas.isEmpty()) {
            // Fills the remaining height but pins the empty state to the top instead of centring
            // it.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                EmptyState(
                    icon = painterResource(R.drawable.ic_person),
                    title = "还没有人物档案",
                    body = "点「新建」填个称呼就行。后面聊过的每句话都会自动存进她的档案里。",
                )
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 26.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Read once so the item count and the key lambda index the same list instance.
                val personas = model.personas
                // Keys items by persona id so each row's state follows its persona when the list
                // changes. Ids must be distinct, because LazyColumn throws on duplicate keys.
                items(personas.size, key = { personas[it].id }) { i ->
                    PersonaListItem(personas, model, onSelect, i)
                }
            }
        }
    }
}
