package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.components.EmptyState
import com.solterex.crushkeyboard.ui.components.GhostButton
import com.solterex.crushkeyboard.ui.components.PageHeader
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.vm.MainViewModel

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
    var draft by remember { mutableStateOf("") }
    // The value must stay "her" or "me": bubbles compare m.role to "her", so any other value
    // renders as "我".
    var speaker by remember { mutableStateOf("her") } // 默认把粘贴内容当「她说」
    var showImport by remember { mutableStateOf(false) }
    val allMsgs = model.personaMessages

    Column(Modifier.fillMaxSize().background(canvas).padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(14.dp))
        PageHeader(persona.name, "${persona.stage} · 目标 ${persona.goal} · 节奏 ${persona.pace}") {
            // The click is added before the padding, so the whole pill is tappable, and the
            // earlier clip keeps the ripple inside the rounded shape.
            Box(Modifier.clip(RoundedCornerShape(50)).background(roseSoft).clickable { onChangeTarget(persona) }
                .padding(horizontal = 13.dp, vertical = 7.dp)) {
                Text("改方向", color = roseDark, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GhostButton("← 返回", onBack)
            Spacer(Modifier.weight(1f))
            GhostButton(if (showImport) "收起导入" else "批量导入") { showImport = !showImport }
        }
        Spacer(Modifier.height(10.dp))

        // 她的画像
        val herP = persona.herProfile
        if (!herP.empty) {
            HerProfileCard(herP)
            Spacer(Modifier.height(10.dp))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top) {
            // The label and the card above both switch on herP.empty, so an empty profile shows no
            // card.
            val label = if (herP.empty) "分析她这个人" else "更新她的画像"
            // This is gated by herLoading rather than loading, so profile analysis and message
            // saving each disable only their own button.
            PrimaryButton(label, { model.analyzeHer(persona) }, Modifier.weight(1f),
                !model.herLoading, model.herLoading)
        }
        // An empty string means there is no error to show.
        if (model.personaError.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(model.personaError, color = Color(0xFFB3261E), fontSize = 11.5.sp, lineHeight = 17.sp)
        }

        Spacer(Modifier.height(10.dp))

        if (showImport) {
            // Bulk import passes no speaker, unlike the bottom bar. Closing the panel also clears
            // the bottom draft.
            ImportPanel(onAnalyze = { raw -> model.analyzePersona(persona, raw); showImport = false; draft = "" })
            Spacer(Modifier.height(10.dp))
        }

        // 聊天气泡流
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (allMsgs.isEmpty()) {
                EmptyState(painterResource(R.drawable.ic_heart), "还没有记录",
                    "把她说的话贴进来（选「她说」），之后生成回复就会自动接上上下文。")
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // key 由 ts 和内容哈希组成
                    items(allMsgs, key = { "${it.ts}-${it.text.hashCode()}" }) { m ->
                        val isHer = m.role == "her"
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isHer) Arrangement.Start else Arrangement.End) {
                            // The corners run topStart, topEnd, bottomEnd, bottomStart. Her
                            // bubbles get a 5dp bottom-start corner and mine a 5dp bottom-end
                            // corner, so the tail points to the sender's side.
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
        }

        // 底部录入栏
        CrushCard(padding = PaddingValues(10.dp)) {
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(50)).background(canvas).padding(4.dp)) {
                // Index 0 is "her" and 1 is "me". The labels below rely on the same mapping.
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
            val placeholder = if (speaker == "her") "粘贴一段她说的话…" else "粘贴我说的话…"
            OutlinedTextField(draft, { draft = it }, Modifier.fillMaxWidth().heightIn(min = 70.dp),
                placeholder = { Text(placeholder) })
            Spacer(Modifier.height(10.dp))
            // The draft is cleared as soon as the call is made, without waiting for its result.
            // The button is enabled only for non-blank text while model.loading is false, and it
            // shows the loading state meanwhile.
            PrimaryButton("分析并存入", { model.analyzePersona(persona, draft, speaker); draft = "" }, Modifier.fillMaxWidth(),
                draft.isNotBlank() && !model.loading, model.loading)
        }
        Spacer(Modifier.height(14.dp))
    }
}
