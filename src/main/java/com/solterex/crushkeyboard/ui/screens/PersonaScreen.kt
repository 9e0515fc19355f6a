/*
 * Renders the persona section in Compose. PersonaScreen holds three remembered flags, `editing`,
 * `selected` and `creatingNew`, and from them picks the editor, the detail view or the list,
 * checked in that order. The list and detail views read personas, messages, loading flags and
 * errors straight from MainViewModel and send user actions back to it, such as savePersona,
 * deletePersona, addMessage, analyzeHer and loadNextMove. Bulk import goes through importRaw and
 * importTranscript: they parse pasted text with TranscriptParser, store each line with its own
 * spaced timestamp, then reload messages and personas. Tapping a persona in the list calls
 * selectPersona and loadMessages before switching to the detail view, which reads
 * model.personaMessages.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.vm.MainViewModel
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.ChatMsg
import com.solterex.crushkeyboard.data.HerProfile
import com.solterex.crushkeyboard.data.NextMove
import com.solterex.crushkeyboard.data.PersonaStore
import com.solterex.crushkeyboard.data.TranscriptParser
import com.solterex.crushkeyboard.ui.components.BigActionButton
import com.solterex.crushkeyboard.ui.components.CrushBtn
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.components.EmptyState
import com.solterex.crushkeyboard.ui.components.GhostButton
import com.solterex.crushkeyboard.ui.components.PageHeader
import com.solterex.crushkeyboard.ui.components.PillChip
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.components.SectionLabel
import com.solterex.crushkeyboard.ui.theme.Mono
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.cool
import com.solterex.crushkeyboard.ui.theme.coolSoft
import com.solterex.crushkeyboard.ui.theme.danger
import com.solterex.crushkeyboard.ui.theme.good
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkMute
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.line
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.roseSofter
import com.solterex.crushkeyboard.ui.theme.surface
import com.solterex.crushkeyboard.ui.theme.warn
import java.util.UUID

// Shows the editor while a persona is being created or edited, the detail view while a persona
// is selected, and the persona list otherwise.
@Composable
fun PersonaScreen(vm: MainViewModel, onBack: () -> Unit) {
    // The editor branch is checked first, so setting this from the detail view opens the editor
    // while `selected` stays set. Cancel then returns to that detail view, but save also clears
    // `selected` and lands on the list.
    var editing by remember { mutableStateOf<Persona?>(null) }
    // Holds the Persona object as it was when tapped. The detail branch below re-reads the live
    // copy by id, so this value is mainly a key and a fallback.
    var selected by remember { mutableStateOf<Persona?>(null) }
    // Needed as a separate flag because a null `editing` alone cannot tell "new persona" apart
    // from "not editing".
    var creatingNew by remember { mutableStateOf(false) }

    when {
        // editing is null when a new persona is being created
        creatingNew || editing != null -> PersonaEditor(
            editing,
            { creatingNew = false; editing = null },
            { vm.savePersona(it); creatingNew = false; editing = null; selected = null },
        )
        selected != null -> {
            // Looks up the current copy in vm.personas so saves and reloads (name, msgCount,
            // herProfile) show up. When the id is no longer in the list, the remembered snapshot
            // is used instead.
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
                // `selected` is set only after the view-model calls, so the detail view opens with
                // the selected persona and its message load already requested.
                selected = p
            },
        )
    }
}

// Persona list screen: header, back/new buttons, and either an empty state
// or the list of saved personas.
@Composable
private fun PersonaList(
    model: MainViewModel,
    onBack: () -> Unit,
    onNew: () -> Unit,
    onSelect: (Persona) -> Unit,
) {
    // The list fills the screen. The empty state and the LazyColumn below both take the remaining
    // height via fillMaxSize.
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
            Spacer(Modifier.weight(1f))
            PrimaryButton("＋ 新建", onClick = onNew, modifier = Modifier.width(112.dp))
        }
        Spacer(Modifier.height(14.dp))
        // model.personas is read during composition, so the branch flips as soon as the view
        // model's list gains or loses its only entry.
        if (model.personas.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                EmptyState(
                    icon = painterResource(R.drawable.ic_person),
                    title = "还没有人物档案",
                    desc = "点「新建」填个称呼就行。后面聊过的每句话都会自动存进她的档案里。",
                )
            }
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 26.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val personas = model.personas
                // Items are keyed by persona id so Compose keeps each row's state when the list
                // reorders. The row body comes from PersonaListItemContent, called with the list,
                // the model and onSelect; it returns a lambda that is then applied to this item
                // scope and the index.
                items(personas.size, key = { personas[it].id }) { i ->
                    PersonaListItemContent(personas, model, onSelect)(this, i)
                }
            }
        }
    }
}

// Draws one persona entry: avatar, name, badges, stage/goal/pace line, tags and memory summary.
@Composable
fun PersonaCard(
    persona: Persona,
    selected: Boolean,
    sameName: Boolean = false,
    onClick: () -> Unit,
) {
    // The border is added only when selected; otherwise `then(Modifier)` leaves the chain
    // unchanged. clickable comes first, so the whole card area reacts to taps.
    CrushCard(
        modifier = Modifier
            .clickable(onClick = onClick)
            .then(if (selected) Modifier.border(1.5.dp, rose, RoundedCornerShape(18.dp)) else Modifier),
        contentPadding = PaddingValues(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(persona.name, selected)
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(persona.name, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The card does not compare names itself. The caller decides whether another
                    // persona shares this name and passes `sameName`.
                    if (sameName) {
                        Spacer(Modifier.width(7.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(Color(0xFFF3F4F6))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text("同名", color = inkHint, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // The 当前 badge and the avatar colours both follow the same `selected` flag.
                    if (selected) {
                        Spacer(Modifier.width(7.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(roseSoft)
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                        ) {
                            Text("当前", color = roseDark, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                Spacer(Modifier.height(5.dp))
                // Blank parts are dropped before joining, so no separator dangles. For example,
                // stage "A", goal "" and pace "C" give "A · C", and three blanks give an empty
                // line.
                val line = listOf(persona.stage, persona.goal, persona.pace)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(line, color = inkSub, fontSize = 12.sp)
            }
        }
        if (persona.tags.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // At most four tags are drawn, in list order, and the rest are not shown. The Row
                // does not wrap, so long tags can run past the card edge.
                persona.tags.take(4).forEach { tag ->
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(roseSoft.copy(alpha = 0.7f))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    ) {
                        Text(tag, color = roseDark, fontSize = 11.sp)
                    }
                }
            }
        }
        // The summary line is skipped when blank and capped at two lines when present.
        if (persona.summary.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = "记忆 · ${persona.summary}",
                color = inkHint,
                fontSize = 11.5.sp,
                lineHeight = 16.sp,
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(9.dp))
        // The colour and the wording switch on the same test. Any count above zero shows the
        // number in `cool`; zero or less shows the hint text.
        Text(
            text = when {
                persona.msgCount > 0 -> "已存 ${persona.msgCount} 条聊天"
                else -> "还没有聊天记录，进去可以补"
            },
            color = if (persona.msgCount > 0) cool else inkHint,
            fontSize = 11.sp,
        )
    }
}

// Round badge showing the first character of a name, with a fallback
// character when the name is blank.
@Composable
private fun Avatar(
    name: String,
    selected: Boolean,
) {
    // Selected avatars swap to a solid rose background with white text; unselected ones use the
    // soft tint with dark text.
    val bg = if (selected) rose else roseSoft
    val fg = if (selected) Color.White else roseDark
    Box(
        modifier = Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) gives the first character, or "" for an empty name. ifBlank swaps in the
        // fallback for both an empty name and a name that starts with whitespace.
        Text(
            name.take(1).ifBlank { "\u5979" },
            color = fg,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// ---------------------------------------------------------------------------
// 某位她 · 聊天记录（可批量导入）
// ---------------------------------------------------------------------------
@Composable
private fun PersonaDetail(
    model: MainViewModel,
    persona: Persona,
    onBack: () -> Unit,
    onChangeTarget: (Persona) -> Unit,
) {
    // Text for the bottom entry bar. Being remembered here, it is lost whenever the detail view
    // leaves composition, such as going back to the list or opening the editor.
    var draft by remember { mutableStateOf("") }
    var speaker by remember { mutableStateOf("her") } // 默认把粘贴内容当「她说」
    // The import state is kept as MutableState objects rather than delegated vars, because
    // importRaw receives these objects and writes to them from outside the composable.
    val importOpen = remember { mutableStateOf(false) }
    val pasteState = remember { mutableStateOf("") }
    // `showImport` delegates to the same state object passed to importRaw. Writes from either side
    // therefore reach the same value and trigger recomposition.
    var showImport by importOpen
    // The next move shown is the one asked for on this page, not one left from another persona.
    var askedNext by remember { mutableStateOf(false) }
    // Read from the view model on each composition. The list is filled by loadMessages, which the
    // list screen calls when a persona is tapped and importRaw calls after an import.
    val allMsgs = model.personaMessages

    Column(Modifier.fillMaxSize().background(canvas).padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(14.dp))
        // Unlike the card's line, blanks are not filtered here, so each label appears even when
        // its value is empty.
        PageHeader(persona.name, "${persona.stage} · 目标 ${persona.goal} · 节奏 ${persona.pace}") {
            // Passing the persona up makes PersonaScreen set `editing`, which switches the whole
            // screen to the editor for this persona.
            Box(Modifier.clip(RoundedCornerShape(50)).background(roseSoft).clickable { onChangeTarget(persona) }
                .padding(horizontal = 13.dp, vertical = 7.dp)) {
                Text("改方向", color = roseDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GhostButton("← 返回", onBack)
            Spacer(Modifier.weight(1f))
            // The delete runs at once, with no confirmation, and onBack then clears `selected` so
            // the screen returns to the list.
            GhostButton("删除", { model.deletePersona(persona.id); onBack() })
            Spacer(Modifier.width(8.dp))
            // Collapsing only hides the panel. pasteState stays remembered, so pasted text
            // reappears when the panel is reopened.
            GhostButton(if (showImport) "收起导入" else "批量导入", { showImport = !showImport })
        }
        Spacer(Modifier.height(10.dp))

        if (showImport) {
            // Bulk import passes no speaker, unlike the bottom bar. Importing closes the panel and,
            // when lines were added, clears the pasted text; the bottom draft stays.
            CrushCard(contentPadding = PaddingValues(12.dp)) {
                // The lambda captures this composition's persona, and importRaw does the parsing,
                // closing and reloading.
                importPanelBody({ raw -> importRaw(model, persona, importOpen, pasteState, raw) }, pasteState)
            }
            Spacer(Modifier.height(10.dp))
        }

        // 聊天气泡流：画像与下一步是它的头一项，随记录一起滚动
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item {
                Column {
                    // 她的画像
                    val herP = persona.herProfile
                    // The `empty` flag decides both whether the profile card is drawn and which
                    // label the analyze button shows.
                    if (!herP.empty) {
                        HerProfileCard(herP)
                        Spacer(Modifier.height(10.dp))
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top) {
                        val label = if (herP.empty) "分析她这个人" else "更新她的画像"
                        // This is gated by herLoading rather than summarizing, so profile analysis and
                        // message saving each disable only their own button.
                        PrimaryButton(label, { analyze(model, persona) }, Modifier.weight(1f),
                            !model.herLoading, model.herLoading)
                        // Only the label reflects nextLoading. The button stays enabled, so
                        // tapping again while loading calls loadNextMove again.
                        GhostButton(if (model.nextLoading) "分析中…" else "下一步怎么走",
                            { askedNext = true; model.loadNextMove(persona.id) }, Modifier.weight(1f))
                    }
                    // nextMove and nextError are view-model fields shared across personas. They
                    // are shown only once `askedNext` has been set on this visit.
                    if (askedNext) {
                        model.nextMove?.let { Spacer(Modifier.height(8.dp)); NextMoveCard(it) }
                        if (model.nextError.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            Text(model.nextError, color = danger, fontSize = 11.5.sp, lineHeight = 17.sp)
                        }
                    }
                    // personaError is shown whenever it is non-empty, without any per-page gate
                    // like `askedNext`.
                    if (model.personaError.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(model.personaError, color = Color(0xFFB3261E), fontSize = 11.5.sp, lineHeight = 17.sp)
                    }

                    Spacer(Modifier.height(10.dp))
                }
            }
            // The header item above is always present, so the empty state appears below the
            // profile and next-move controls rather than replacing them.
            if (allMsgs.isEmpty()) {
                item {
                    EmptyState(painterResource(R.drawable.ic_heart), "还没有记录",
                        "把她说的话贴进来（选「她说」），之后生成回复就会自动接上上下文。")
                }
            } else {
                // key 由 ts 和内容哈希组成
                items(allMsgs, key = { "${it.ts}-${it.text.hashCode()}" }) { m ->
                    val isHer = m.role == "her"
                    // Any role other than "her" is drawn as "me" on the right. The bubble's small
                    // 5dp bottom corner sits on the speaker's side: bottom-start for her,
                    // bottom-end for me.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isHer) Arrangement.Start else Arrangement.End) {
                        // widthIn comes after padding, so the 260dp cap applies to the content
                        // inside the 11dp horizontal padding. The background is drawn around both.
                        Box(
                            Modifier
                                .background(
                                    if (isHer) Color.White else roseSoft,
                                    RoundedCornerShape(15.dp, 15.dp, if (isHer) 15.dp else 5.dp, if (isHer) 5.dp else 15.dp)
                                )
                                .padding(horizontal = 11.dp, vertical = 7.dp)
                                .widthIn(max = 260.dp)
                        ) {
                            Column {
                                Text(if (isHer) "她" else "我", color = roseDark, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                Text(m.text, fontSize = 12.sp, lineHeight = 18.sp)
                            }
                        }
                    }
                }
            }
        }

        // 底部录入栏
        CrushCard(contentPadding = PaddingValues(10.dp)) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(canvas).padding(4.dp)) {
                // A two-segment toggle: index 0 maps to "her" and index 1 to "me". The active
                // segment is filled with roseDark and white text.
                repeat(2) { i ->
                    val who = if (i == 0) "her" else "me"
                    val active = speaker == who
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(50)).background(if (active) roseDark else Color.Transparent)
                        .clickable { speaker = who }.padding(vertical = 7.dp), contentAlignment = Alignment.Center) {
                        Text(if (i == 0) "她说" else "我说", color = if (active) Color.White else roseDark, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The placeholder follows the toggle, so switching speaker changes the hint even while
            // the field is empty.
            val placeholder = if (speaker == "her") "粘贴一段她说的话…" else "粘贴我说的话…"
            OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth().heightIn(min = 70.dp),
                placeholder = { Text(placeholder) })
            Spacer(Modifier.height(10.dp))
            // The draft is cleared as soon as the call is made, without waiting for its result.
            // The button is enabled only for non-blank text while model.summarizing is false, and it
            // shows the loading state meanwhile.
            PrimaryButton("分析并存入", { model.addMessage(speaker, draft); draft = "" }, Modifier.fillMaxWidth(),
                draft.isNotBlank() && !model.summarizing, model.summarizing)
        }
        Spacer(Modifier.height(14.dp))
    }
}

/** The next move for her: phase, what to do and when, why, and what to avoid. */
@Composable
private fun NextMoveCard(move: NextMove) {
    CrushCard(contentPadding = PaddingValues(13.dp)) {
        // Blank parts are dropped from the header. When both phase and timing are blank, an empty
        // header line is still drawn.
        Text(listOf(move.phase, move.timing).filter { it.isNotBlank() }.joinToString(" · "),
            color = roseDark, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(move.nextAction, color = ink, fontSize = 13.5.sp, lineHeight = 20.sp)
        // `why` and `avoid` are optional, while nextAction is always drawn even if empty.
        if (move.why.isNotBlank()) Text(move.why, color = inkSub, fontSize = 12.sp, lineHeight = 18.sp)
        // Avoid items reuse FlagLines with the same × marker and danger colour as the profile
        // card's 别碰 list.
        if (move.avoid.isNotEmpty()) FlagLines("别做", move.avoid, danger, "×")
    }
}

/**
 * Forwards only the id to analyzeHer. The detail view reflects progress solely through
 * model.herLoading and shows the result through persona.herProfile on later compositions.
 */
private fun analyze(vm: MainViewModel, persona: Persona) {
    vm.analyzeHer(persona.id)
}

/**
 * Import is synchronous. The panel always closes, messages and personas are reloaded so the
 * message list, msgCount and a backfilled name refresh, and the pasted text is cleared only when
 * lines were added. A paste that parses to nothing is kept for correction when the panel is
 * reopened.
 */
private fun importRaw(
    vm: MainViewModel, persona: Persona,
    pasteOpen: MutableState<Boolean>, ptxt: MutableState<String>, raw: String,
) {
    val added = importTranscript(vm, persona.id, raw)
    pasteOpen.value = false
    // Reloading after the silent adds is what makes the new lines appear in allMsgs.
    vm.loadMessages(persona.id)
    // reloadPersonas picks up the new msgCount, and the name that importTranscript may have saved,
    // for both the list and this view's lookup by id.
    vm.reloadPersonas()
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
    // Only the size and emptiness of `messages` are used, so any snapshot list type is accepted.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip writes its role string into the shared `role` state; the chip whose string
        // matches is drawn selected.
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
                // Blank text is ignored. addMessage gets no persona id here, unlike
                // addMessageSilently in importTranscript, and the text field is cleared right
                // after the call.
                if (ptxt.value.isNotBlank()) {
                    vm.addMessage(role.value, ptxt.value)
                    ptxt.value = ""
                }
            },
            Modifier.weight(1f),
        )
        // The clear button appears only when there are messages. It calls clearChat for this
        // persona with no confirmation.
        if (messages.isNotEmpty()) {
            GhostButton("清空", { vm.clearChat(persona.id) }, Modifier.width(74.dp))
        }
    }
}

// Card that shows her profile: stage guess, summary, meters, pace and tone,
// interest tags, flag lists and the next safe topic. Empty sections are skipped.
@Composable private fun HerProfileCard(profile: HerProfile) {
    CrushCard(contentPadding = PaddingValues(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("她是这样的人", color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(7.dp))
            if (profile.stageGuess.isNotBlank()) {
                Box(Modifier.clip(RoundedCornerShape(50)).background(roseSoft).padding(horizontal = 8.dp, vertical = 2.dp)) { Text(profile.stageGuess, color = roseDark, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
            }
            Spacer(Modifier.weight(1f))
            // The 离线推断 label appears only when `source` equals exactly "offline".
            if (profile.source == "offline") Text("离线推断", color = inkHint, fontSize = 10.sp)
        }
        if (profile.who.isNotBlank()) { Spacer(Modifier.height(9.dp)); Text(profile.who, color = ink, fontSize = 13.5.sp, lineHeight = 21.sp) }
        // 量表
        if (profile.warmth > 0 || profile.initiative > 0 || profile.openness > 0) {
            Spacer(Modifier.height(12.dp))
            // The block is entered when any of the three meters is positive, but warmth is drawn
            // without its own check. A profile with warmth 0 and initiative 3 therefore shows an
            // empty warmth meter.
            MeterRow("热度", profile.warmth, rose)
            if (profile.initiative > 0) { Spacer(Modifier.height(6.dp)); MeterRow("主动性", profile.initiative, cool) }
            if (profile.openness > 0) { Spacer(Modifier.height(6.dp)); MeterRow("开放度", profile.openness, good) }
        }
        // listOfNotNull keeps only the non-blank pace and tone lines. When both are blank, takeIf
        // yields null and neither the spacer nor the text is drawn.
        listOfNotNull(profile.pace.takeIf { it.isNotBlank() }?.let { "节奏 · $it" }, profile.tone.takeIf { it.isNotBlank() }?.let { "说话 · $it" })
            .takeIf { it.isNotEmpty() }?.let { lines -> Spacer(Modifier.height(11.dp)); Text(lines.joinToString("\n"), color = inkSub, fontSize = 12.sp, lineHeight = 18.sp) }
        if (profile.interests.isNotEmpty()) {
            Spacer(Modifier.height(11.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // At most five interests are shown, in a Row that does not wrap.
                profile.interests.take(5).forEach { t -> Box(Modifier.clip(RoundedCornerShape(50)).background(canvas).padding(horizontal = 8.dp, vertical = 3.dp)) { Text(t, color = inkSub, fontSize = 10.5.sp) } }
            }
        }
        // Each flag section is drawn only when its list is non-empty. Sections keep a fixed order
        // with their own colour and marker.
        if (profile.greenFlags.isNotEmpty()) { Spacer(Modifier.height(12.dp)); FlagLines("好信号", profile.greenFlags, good, "✓") }
        if (profile.redFlags.isNotEmpty()) { Spacer(Modifier.height(9.dp)); FlagLines("要警惕", profile.redFlags, warn, "!") }
        if (profile.pending.isNotEmpty()) { Spacer(Modifier.height(9.dp)); FlagLines("没聊完的", profile.pending, cool, "·") }
        if (profile.avoid.isNotEmpty()) { Spacer(Modifier.height(9.dp)); FlagLines("别碰", profile.avoid, danger, "×") }
        // The safe topic is drawn last, in a full-width tinted box, and only when it is non-blank.
        if (profile.nextSafeTopic.isNotBlank()) {
            Spacer(Modifier.height(11.dp))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(roseSofter).padding(11.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) { Text("下一轮安全话题", color = rose, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.width(7.dp)); Text(profile.nextSafeTopic, color = roseDark, fontSize = 12.5.sp) }
            }
        }
    }
}

/** A five-segment meter row. Segments fill left to right. */
@Composable
private fun MeterRow(label: String, filled: Int, filledColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            fontSize = 11.sp,
            color = inkHint,
            modifier = Modifier.width(40.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // A segment is coloured when its index is below `filled`. For filled = 3, segments 0,
            // 1 and 2 are coloured and 3 and 4 use `line`. Values of 5 or more fill all five, and
            // values of 0 or less fill none.
            repeat(5) { i ->
                Box(
                    Modifier
                        .width(20.dp)
                        .height(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (i < filled) filledColor else line),
                )
            }
        }
    }
}

/** A small vertical list of flag lines under a small label. */
@Composable
private fun FlagLines(title: String, lines: List<String>, accent: Color, icon: String) {
    Column {
        Text(
            title,
            fontSize = 10.5.sp,
            fontWeight = FontWeight.SemiBold,
            color = accent,
        )
        lines.forEach { line ->
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                // The marker has a fixed 11dp width, so every line's text starts at the same
                // offset regardless of the marker character.
                Text(icon, fontSize = 11.sp, color = accent, modifier = Modifier.width(11.dp))
                Text(line, fontSize = 12.sp, color = inkSub, lineHeight = 18.sp)
            }
        }
    }
}

/**
 * A pill toggle: when selected it fills with `color` and uses white bold text. The clickable gets
 * a remembered interaction source and a null indication, so taps show no ripple.
 */
@Composable
private fun RoleChip(label: String, selected: Boolean, color: Color, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(50)).background(if (selected) color else surface).border(1.dp, if (selected) color else line, RoundedCornerShape(50)).clickable(remember { MutableInteractionSource() }, null, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)) { Text(label, color = if (selected) Color.White else inkSub, fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal) }
}

// Own messages ("me") sit on the right with the small corner bottom-right; others on the left.
@Composable
internal fun Bubble(msg: ChatMsg) {
    // Only the exact role "me" counts as the user's own; "her" and any other value are drawn on
    // the left.
    val me = msg.role == "me"
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (me) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp, bottomEnd = if (me) 4.dp else 14.dp, bottomStart = if (me) 14.dp else 4.dp))
                .background(if (me) coolSoft else roseSoft)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) { Text(msg.text, fontSize = 13.5.sp, lineHeight = 19.sp, color = if (me) Color(0xFF2C4A80) else Color(0xFF7A2E45)) }
    }
}

/**
 * Keeps its own remembered text and calls onImport only for non-blank input. The text is not
 * cleared after importing.
 */
@Composable
private fun ImportPanel(onImport: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    CrushCard(contentPadding = PaddingValues(12.dp)) {
        Text("Paste an exported chat below and tap Import. The chat turns into a role-tagged conversation you can chart, coach, and train your assistant on.", fontSize = 12.5.sp, color = inkSub, lineHeight = 17.sp)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = false, minLines = 3, maxLines = 6, modifier = Modifier.fillMaxWidth(), placeholder = { Text("Paste exported chat here…", fontSize = 13.sp, color = inkMute) }, textStyle = TextStyle(fontFamily = Mono, fontSize = 12.sp))
        Spacer(Modifier.height(8.dp))
        BigActionButton(Modifier.fillMaxWidth(), "Import Chat", variant = CrushBtn.PRIMARY) { if (text.isNotBlank()) onImport(text) }
    }
}

// ---------- 批量导入面板 ----------

@Composable
private fun ColumnScope.importPanelBody(
    onSubmit: (String) -> Unit,
    text: MutableState<String>,
) {
    // 标题行
    SectionLabel(
        title = "批量导入",
        hint = "每行一条，前缀标角色",
    )
    // The example text tells the user that lines without a prefix continue the previous speaker's
    // role.
    Spacer(Modifier.height(7.dp))

    // 格式示例
    Text(
        "格式示例：\n我：今天怎么没回我\n她：刚开会，手机放抽屉了\n（没前缀的行会接着上一条的角色）",
        color = inkHint,
        fontSize = 11.5.sp,
        lineHeight = 17.sp,
    )

    Spacer(Modifier.height(9.dp))

    // 输入框
    BasicTextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 92.dp, max = 170.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(canvas)
            .padding(11.dp),
        textStyle = TextStyle(color = ink, fontSize = 12.5.sp, lineHeight = 19.sp),
        decorationBox = { inner ->
            if (text.value.isEmpty()) {
                Text("在这里粘贴整段聊天记录…", color = inkHint, fontSize = 12.5.sp)
            }
            inner()
        },
    )

    Spacer(Modifier.height(9.dp))

    // The text is passed on without a blank check. importRaw handles an empty parse by adding
    // nothing, closing the panel and keeping the text.
    PrimaryButton("解析并保存", onClick = { onSubmit(text.value) })
}

private fun importTranscript(vm: MainViewModel, personaId: String, raw: String): Int {
    // parseDetailed returns the parsed lines together with a name, destructured here. An empty
    // result stops the import before anything is stored.
    val (lines, name) = TranscriptParser.parseDetailed(raw)
    if (lines.isEmpty()) return 0
    // Timestamps are backdated so the block ends just before now, one second apart, in paste
    // order. With 3 lines and now = 10_000, t0 = 7_000 and the lines get 7_000, 8_000 and 9_000.
    // Each line therefore gets its own ts for the message list key.
    val t0 = System.currentTimeMillis() - lines.size * 1000L
    lines.forEachIndexed { i, l ->
        vm.addMessageSilently(personaId, l.role, l.text, t0 + i * 1000L)
    }
    // 解析出了名字且画像名字为空 → 回填到画像的名字
    val persona = vm.personas.firstOrNull { it.id == personaId }
    // The parsed name is written back only when the stored persona's name is blank and the parser
    // found a non-blank name. An existing name is never overwritten.
    if (persona != null && persona.name.isBlank() && name.isNotBlank()) {
        vm.savePersona(persona.copy(name = name))
    }
    // Returns the number of parsed lines passed to addMessageSilently, which importRaw uses to
    // decide whether to clear the pasted text.
    return lines.size
}

// Editor form for a persona: its text fields, choice chips and the cancel and save buttons.
@Composable
private fun PersonaEditor(persona: Persona?, onCancel: () -> Unit, onSave: (Persona) -> Unit) {
    // Each field is seeded once from `persona`. Because remember has no key, a different persona
    // passed while the editor stays composed would not reseed these values.
    val name = remember { mutableStateOf(persona?.name ?: "") }
    val gender = remember { mutableStateOf(persona?.gender ?: "女") }
    // An age of 0 or less, or a null persona, starts the field empty rather than showing "0".
    val age = remember { mutableStateOf(if ((persona?.age ?: 0) > 0) persona!!.age.toString() else "") }
    // New personas default to the second entry of each option list, so STAGES, GOALS and PACES
    // each need at least two entries.
    val stage = remember { mutableStateOf(persona?.stage ?: PersonaStore.STAGES[1]) }
    val goal = remember { mutableStateOf(persona?.goal ?: PersonaStore.GOALS[1]) }
    val pace = remember { mutableStateOf(persona?.pace ?: PersonaStore.PACES[1]) }
    val notes = remember { mutableStateOf(persona?.notes ?: "") }
    // Tags are joined with 、 for editing and split back on 、, "," and "，" when saved.
    val tags = remember { mutableStateOf(persona?.tags?.joinToString("、") ?: "") }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(canvas)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp),
    ) {
        Spacer(Modifier.height(14.dp))
        PageHeader(title = if (persona == null) "新建档案" else "改方向",
            subtitle = "不用填全，先有个称呼就能开始。目标决定 AI 帮你推进到哪一步。")
        Spacer(Modifier.height(14.dp))
        CrushCard {
            Field("称呼 *", name.value, { name.value = it }, placeholder = "比如 小雅 / 阿宁 / 同事介绍的")
            Spacer(Modifier.height(12.dp))
            // 性别 + 年龄并排
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("性别", color = inkSub, fontSize = 13.sp, modifier = Modifier.width(56.dp))
                PillChip("女", gender.value == "女") { gender.value = "女" }
                Spacer(Modifier.width(8.dp))
                PillChip("男", gender.value == "男") { gender.value = "男" }
                Spacer(Modifier.width(12.dp))
                Text("年龄", color = inkSub, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                // 年龄窄输入
                Box(modifier = Modifier.width(64.dp)) {
                    // Input is reduced to digits and cut to three characters, so "2a7x9" becomes
                    // "279".
                    Field("", age.value,
                        { age.value = it.filter { c -> c.isDigit() }.take(3) },
                        placeholder = "26")
                }
            }
            Spacer(Modifier.height(14.dp))
            // 关系阶段
            SectionLabel("关系阶段")
            Spacer(Modifier.height(7.dp))
            // Each FlowChips call writes back into its own state, and only the matching string is
            // highlighted.
            FlowChips(PersonaStore.STAGES, stage.value) { stage.value = it }
            Spacer(Modifier.height(14.dp))
            // 目标
            SectionLabel("我想往哪走", hint = "决定话术的推进力度")
            Spacer(Modifier.height(7.dp))
            FlowChips(PersonaStore.GOALS, goal.value) { goal.value = it }
            Spacer(Modifier.height(14.dp))
            // 节奏
            SectionLabel("推进节奏", hint = "太快容易翻车")
            Spacer(Modifier.height(7.dp))
            FlowChips(PersonaStore.PACES, pace.value) { pace.value = it }
            Spacer(Modifier.height(14.dp))
            Field("性格标签", tags.value, { tags.value = it },
                placeholder = "慢热、喜欢猫、做设计（用顿号分隔）")
            Spacer(Modifier.height(12.dp))
            Field("背景备注", notes.value, { notes.value = it },
                placeholder = "怎么认识的、最近在忙什么、忌口/雷点…", maxLines = 3)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GhostButton("取消", onCancel, modifier = Modifier.width(96.dp))
            PrimaryButton("保存", {
                // Editing copies the existing persona, so its id and every field not listed here
                // are kept. A new persona gets a random UUID. The tag text "a、b, c，" becomes [a,
                // b, c]: empty pieces are dropped and the rest trimmed.
                val clean = persona?.copy(
                    name = name.value.trim(),
                    gender = gender.value,
                    age = age.value.toIntOrNull() ?: 0,
                    stage = stage.value,
                    goal = goal.value,
                    pace = pace.value,
                    tags = tags.value.split("、", ",", "，").map { it.trim() }.filter { it.isNotEmpty() },
                    notes = notes.value.trim(),
                ) ?: Persona(
                    id = UUID.randomUUID().toString(),
                    name = name.value.trim(),
                    gender = gender.value,
                    age = age.value.toIntOrNull() ?: 0,
                    stage = stage.value,
                    goal = goal.value,
                    pace = pace.value,
                    tags = tags.value.split("、", ",", "，").map { it.trim() }.filter { it.isNotEmpty() },
                    notes = notes.value.trim(),
                )
                // The PersonaScreen callback then saves through the view model and closes the
                // editor, clearing every screen flag.
                onSave(clean)
            }, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Chips are laid out three per row. Seven items give rows of 3, 3 and 1. Selection is plain string
 * equality, so a `selected` value not in `items` highlights nothing.
 */
@Composable
private fun FlowChips(items: List<String>, selected: String, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { item ->
                    PillChip(text = item, selected = item == selected, onClick = { onSelect(item) })
                }
            }
        }
    }
}

// Labelled text field with a placeholder; taller when more than one line is allowed.
@Composable
private fun Field(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    maxLines: Int = 1,
) {
    Column(Modifier.fillMaxWidth()) {
        // An empty label skips both the label and its spacer, which lets the narrow age field sit
        // inline in the gender row.
        if (label.isNotEmpty()) {
            SectionLabel(label)
            Spacer(Modifier.height(6.dp))
        }

        // A maxLines above 1 raises the minimum height from 42dp to 66dp.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            maxLines = maxLines,
            textStyle = TextStyle(color = ink, fontSize = 14.sp, lineHeight = 20.sp),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (maxLines > 1) 66.dp else 42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(canvas)
                .padding(horizontal = 11.dp, vertical = 10.dp),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    Text(placeholder, color = inkHint, fontSize = 13.sp)
                }
                inner()
            },
        )
    }
}
