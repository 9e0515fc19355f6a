package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.PersonaStore
import com.solterex.crushkeyboard.ui.components.GhostButton
import com.solterex.crushkeyboard.ui.components.PageHeader
import com.solterex.crushkeyboard.ui.components.PillChip
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.components.SectionLabel
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.inkSub
import java.util.UUID

// Editor form for a persona: its text fields, choice chips and the cancel and save buttons.
@Composable
private fun PersonaEditor(persona: Persona?, onCancel: () -> Unit, onSave: (Persona) -> Unit) {
    // These remember calls have no key, so the values are read from persona only once. A different
    // persona passed while the editor stays composed keeps the earlier text.
    val name = remember { mutableStateOf(persona?.name ?: "") }
    val gender = remember { mutableStateOf(persona?.gender ?: "女") }
    // An age of 0 or a null persona shows an empty field rather than "0". The !! cannot fail,
    // because a positive age implies persona is non-null.
    val age = remember { mutableStateOf(if ((persona?.age ?: 0) > 0) persona!!.age.toString() else "") }
    // Index 1 is the default for stage, goal and pace, so STAGES, GOALS and PACES each need at
    // least two entries.
    val stage = remember { mutableStateOf(persona?.stage ?: PersonaStore.STAGES[1]) }
    val goal = remember { mutableStateOf(persona?.goal ?: PersonaStore.GOALS[1]) }
    val pace = remember { mutableStateOf(persona?.pace ?: PersonaStore.PACES[1]) }
    val notes = remember { mutableStateOf(persona?.notes ?: "") }
    // Tags are joined with "、", which the save split turns back into the same list.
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
                    // Only digits are kept, capped at three, so typing "2a7b" gives "27" and
                    // pasting "1234" gives "123". An empty field saves as age 0.
                    Field("", age.value,
                        { age.value = it.filter { c -> c.isDigit() }.take(3) },
                        placeholder = "26")
                }
            }
            Spacer(Modifier.height(14.dp))
            // 关系阶段
            SectionLabel("关系阶段")
            Spacer(Modifier.height(7.dp))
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
                placeholder = "怎么认识的、最近在忙什么、忌口/雷点…", lines = 3)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GhostButton("取消", onCancel, modifier = Modifier.width(96.dp))
            PrimaryButton("保存", {
                // Editing uses copy, so the existing id and any fields this form doesn't show are
                // kept. Only a new persona gets a random UUID, and each tap of save in that mode
                // makes a fresh one.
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
                onSave(clean)
            }, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(26.dp))
    }
}
