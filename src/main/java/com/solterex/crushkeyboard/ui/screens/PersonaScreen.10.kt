package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.TranscriptParser
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.components.SectionLabel
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.vm.MainViewModel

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
                // The placeholder shows only while the field is empty, and it is drawn beneath the
                // input.
                Text("在这里粘贴整段聊天记录…", color = inkHint, fontSize = 12.5.sp)
            }
            inner()
        },
    )

    Spacer(Modifier.height(9.dp))

    // This submits the current text and does not clear the field.
    PrimaryButton("解析并保存", onClick = { onSubmit(text.value) })
}

private fun importTranscript(vm: MainViewModel, personaId: String, raw: String): Int {
    val (lines, name) = TranscriptParser.parseDetailed(raw)
    // If nothing parses, nothing is written and the persona name is left untouched.
    if (lines.isEmpty()) return 0
    // Messages are backdated one second apart so the import keeps its order and ends before now.
    // With 3 lines, the stamps are now-3000, now-2000 and now-1000 ms.
    val t0 = System.currentTimeMillis() - lines.size * 1000L
    lines.forEachIndexed { i, l ->
        vm.addMessageSilently(personaId, l.role, l.text, t0 + i * 1000L)
    }
    // 解析出了名字且画像名字为空 → 回填到画像的名字
    val persona = vm.personas.firstOrNull { it.id == personaId }
    // The parsed name only fills a blank persona name and never overwrites an existing one.
    if (persona != null && persona.name.isBlank() && name.isNotBlank()) {
        vm.savePersona(persona.copy(name = name))
    }
    // This is the number of messages added, which is 0 when the parse is empty.
    return lines.size
}
