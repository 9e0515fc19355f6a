package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.ui.components.PillChip

@Composable
private fun PersonaEditor(
    initial: Persona?,
    strings: Strings,
    onSave: (Persona) -> Unit,
    onCancel: () -> Unit,
) {
    // These fields are seeded from initial only on first composition; a different initial passed
    // later does not reset them.
    var name by remember { mutableStateOf(initial?.name ?: "") }
    // With no initial, Roles, Hobbies, Speeches and Habits must be non-empty, since first() throws
    // on an empty list.
    var role by remember { mutableStateOf(initial?.role ?: Roles.first()) }
    // Zero or a negative age shows as an empty field, and an empty or non-numeric entry saves as
    // 0, so 0 round-trips as "no age".
    var age by remember { mutableStateOf((initial?.age ?: 0).takeIf { it > 0 }?.toString() ?: "") }
    var hobby by remember { mutableStateOf(initial?.hobby ?: Hobbies.first()) }
    var speech by remember { mutableStateOf(initial?.speech ?: Speeches.first()) }
    var habits by remember { mutableStateOf(initial?.habits ?: Habits.first()) }
    var extra by remember { mutableStateOf(initial?.extra ?: "") }
    // Traits are joined with "、" for editing and split back on any of the three separators on
    // save, so an unedited list round-trips unchanged.
    var traits by remember { mutableStateOf((initial?.traits ?: emptyList()).joinToString("、")) }

    @Composable
    fun PickerField(value: String, onChange: (String) -> Unit, label: String, options: List<String>, labeler: (String) -> String) {
        // Each PickerField call keeps its own open flag, so only the tapped picker's menu expands.
        var open by remember { mutableStateOf(false) }
        Box {
            // The field is read-only with a no-op onChange, so a value can only come from the
            // dropdown options.
            CutrText(
                value = labeler(value),
                onChange = {},
                label = label,
                readOnly = true,
                trailingIcon = {
                    TextButton(onClick = { open = true }, contentPadding = PaddingValues(0.dp)) { Text("▼") }
                },
            )
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { opt ->
                    DropdownMenuItem(text = { Text(labeler(opt)) }, onClick = { onChange(opt); open = false })
                }
            }
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        Text(if (initial == null) strings.code("新建 Persona", "Create Persona", "新建 Persona") else strings.code("编辑人格", "Edit Persona", "編輯人格"), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        CutrText(name, { name = it }, strings.t(R.string.label_name))
        PickerField(role, { role = it }, strings.t(R.string.label_role), Roles) { strings.t(it) }
        CutrText(age, { age = it }, strings.t(R.string.label_age))
        PickerField(hobby, { hobby = it }, strings.t(R.string.label_hobby), Hobbies) { strings.code(it, Translate.toEn(it), Translate.toTw(it)) }
        PickerField(speech, { speech = it }, strings.t(R.string.label_speech), Speeches) { strings.code(it, Translate.toEn(it), Translate.toTw(it)) }
        PickerField(habits, { habits = it }, strings.t(R.string.label_habits), Habits) { strings.code(it, Translate.toEn(it), Translate.toTw(it)) }
        CutrText(traits, { traits = it }, strings.t(R.string.label_traits), hint = strings.t(R.string.hint_traits))
        CutrText(extra, { extra = it }, strings.t(R.string.label_persona_extra), singleLine = false, maxLines = 4, hint = strings.t(R.string.hint_persona_extra))
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.End, modifier = Modifier.fillMaxWidth()) {
            TextButton(onClick = onCancel) { Text(strings.code("取消", "Cancel", "取消")) }
            // A blank name leaves the form open without saving. Copying from initial keeps any
            // fields the form does not edit.
            Button(onClick = {
                if (name.isBlank()) return@Button
                val base = initial ?: Persona()
                onSave(
                    base.copy(
                        name = name.trim(),
                        role = role,
                        age = age.toIntOrNull() ?: 0,
                        hobby = hobby,
                        speech = speech,
                        habits = habits,
                        // Traits may be separated by ideographic, ASCII or full-width commas
                        traits = traits.split("、", ",", "，").map { it.trim() }.filter { it.isNotEmpty() },
                        extra = extra.trim(),
                    ),
                )
            }) { Text(strings.code("保存", "Save", "儲存"), color = TextOnDark) }
        }
    }
}

@Composable
private fun FlowChips(items: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rows hold up to three chips, so seven items give rows of 3, 3 and 1, and an empty list
        // draws nothing.
        items.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { item ->
                    PillChip(text = item, selected = item == selected, onClick = { onSelect(item) })
                }
            }
        }
    }
}
