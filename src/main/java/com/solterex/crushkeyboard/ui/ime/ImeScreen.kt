/*
 * The keyboard's Compose UI, driven by the service's ui state object: composables read its fields
 * and, for panel switches, candidate pages, style and scene, write them directly, while text
 * actions go through CrushImeService calls such as commit, appendLetter, backspace and reply.
 * ImeScreen stacks a top bar over one body, chosen in priority order as persona picker, AI panel,
 * emoji pad or keys. A single KeyPreviewState holds the root's window position; keys pass it to
 * their gesture handlers, and KeyPreviewOverlay draws it above everything else. Sizes come from
 * KbMetrics through LocalKbMetrics, so every row and panel shares one height.
 */
package com.solterex.crushkeyboard.ui.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

import com.solterex.crushkeyboard.ime.CrushImeService
import com.solterex.crushkeyboard.ime.SourcePicker
import com.solterex.crushkeyboard.ime.VoiceInput
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.danger
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.line
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.surface

/**
 * CandidateBar splits the candidate list into pages of this size; 12 candidates give pages of 5, 5
 * and 2.
 */
private const val PAGE = 5   // 每页拼音候选数
private val TOP_BAR = 48.dp   // 组字串一行 14 + 候选一行（汉字约 28 + 上下留白 4）
private const val ROW1 = "qwertyuiop"
private const val ROW2 = "asdfghjkl"
private const val ROW3 = "zxcvbnm"
/**
 * The first entry is what a tap on the punctuation key commits, and the whole list is its
 * long-press row; English mode swaps in PUNCT_EN.
 */
private val PUNCT_ZH = listOf("，", "。", "？", "！", "、", "～", "…")
private val PUNCT_EN = listOf(",", ".", "?", "!", "'", "@", "-")
// 空闲时的快捷短句（AI 面板还没有候选时）
private val QUICK = listOf("哈哈哈", "在干嘛呀", "早呀", "晚安🌙", "抱抱", "想你了")

/**
 * 键盘整体：顶栏（候选 / 语音 / 工具）+ 主体（按键 / 表情 / AI 面板 / 人设选单）+ 按键预览层。
 */
@Composable
fun ImeScreen(service: CrushImeService) {
    val ui = service.ui
    val ctx = LocalContext.current
    val holder = remember { KeyPreviewState() }
    // The metrics follow ui.kbSize, and recomposition picks up a new size at once.
    val m = KbMetrics.of(ui.kbSize)
    // Four key rows high, so the AI panel, emoji pad and persona picker take the same height as
    // the keys and the keyboard does not jump when switching.
    val bodyH = m.rowH * 4
    // 每次进新输入框：收起残留的预览，重读常用表情
    LaunchedEffect(ui.inputEpoch) { holder.close() }
    // Also keyed on emojiOpen, so the frequent row is read again each time the pad opens, picking
    // up emoji remembered since the last read.
    val frequent = remember(ui.inputEpoch, ui.emojiOpen) { EmojiStore.frequent(ctx) }
    // Every KeyRow, Key and SpaceKey below reads its sizes from this local.
    CompositionLocalProvider(LocalKbMetrics provides m) {
        Box(
            Modifier.fillMaxWidth().background(canvas).onGloballyPositioned {
                val p = it.positionInWindow()
                holder.rootX = p.x; holder.rootY = p.y
                holder.rootW = it.size.width.toFloat(); holder.rootH = it.size.height.toFloat()
            },
        ) {
            Column(Modifier.fillMaxWidth()) {
                TopBar(service)
                KeyHairLine()
                // Branch order is the priority: an open persona picker hides the AI panel, and the
                // AI panel hides the emoji pad, even if several flags are set.
                when {
                    ui.personaPickerOpen -> PersonaPicker(service, bodyH)
                    ui.aiMode -> AiPanel(service, bodyH)
                    // An emoji tap commits it, records it for the frequent row, and gives tap
                    // feedback.
                    ui.emojiOpen -> EmojiPad(ui, frequent, bodyH) { e ->
                        service.commit(e)
                        EmojiStore.remember(ctx, e)
                        service.tapFeedback()
                    }
                    else -> Keys(service, holder)
                }
            }
            // Composed last inside the Box so it draws over the body; a symbol picked from the
            // popup row is committed and the popup closed.
            KeyPreviewOverlay(holder) { s -> service.commit(s); holder.close() }
        }
    }
}

/** 候选区的一格文字（也用作按键预览层里的小字）。 */
@Composable
fun CandidateText(text: String, modifier: Modifier = Modifier, strong: Boolean = false) {
    Text(
        text = text,
        color = if (strong) roseDark else ink,
        fontSize = 18.sp,
        fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        modifier = modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/** 面板之间的细分隔线。 */
@Composable
fun KeyHairLine() {
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(line))
}

// ---- 顶栏 ----

@Composable
private fun TopBar(service: CrushImeService) {
    val ui = service.ui
    Box(Modifier.fillMaxWidth().height(TOP_BAR).padding(horizontal = 6.dp), contentAlignment = Alignment.CenterStart) {
        // Composing text outranks voice: while letters are being composed the candidates show,
        // even during voice input, and the toolbar appears only when both are idle.
        when {
            ui.composing.isNotEmpty() -> CandidateBar(service)
            ui.voiceActive -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🎤", fontSize = 16.sp)
                Text(
                    ui.voiceText.ifEmpty { "正在听，说完点「完成」" },
                    color = if (ui.voiceText.isEmpty()) inkHint else ink, fontSize = 15.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                // The filled pill is the only way to end listening from this bar.
                Pill("完成", selected = true) { service.stopVoice() }
            }
            else -> ToolBar(service)
        }
    }
}

/** 组字串 + 分页候选：点拼音原样上屏，点词上屏，‹ › 翻页。 */
@Composable
private fun CandidateBar(service: CrushImeService) {
    val ui = service.ui
    val list = ui.pinyinCandidates
    // Ceiling division: 11 candidates give 3 pages. An empty list gives 0, and then neither arrow
    // shows, because candPage < -1 is false.
    val pages = (list.size + PAGE - 1) / PAGE
    Column(Modifier.fillMaxWidth()) {
        // Tapping the composing string commits the raw letters instead of a candidate.
        Text(
            ui.composing, color = inkSub, fontSize = 12.sp, lineHeight = 14.sp, maxLines = 1,
            modifier = Modifier.padding(start = 8.dp).clickable { service.commitComposingLiteral() },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                // Page 2 skips the first 10 and shows at most the next 5.
                list.drop(ui.candPage * PAGE).take(PAGE).forEachIndexed { i, w ->
                    CandidateText(
                        w.text,
                        Modifier.clickable { service.pickCandidate(w.text) },
                        strong = ui.candPage == 0 && i == 0,
                    )
                }
            }
            // The arrows write candPage directly on shared ui state; they appear only while the
            // next value stays within 0 until pages − 1, so no clamp is needed here.
            if (ui.candPage > 0) ToolButton("‹") { ui.candPage-- }
            if (ui.candPage < pages - 1) ToolButton("›") { ui.candPage++ }
        }
    }
}

/** 工具：AI、表情、语音、人设与节奏（词库出错时换成可点重试的提示）、按键音、收起。 */
@Composable
private fun ToolBar(service: CrushImeService) {
    val ui = service.ui
    val ctx = LocalContext.current
    // Whether a recognizer exists is checked once per input field, not on every recomposition.
    val canVoice = remember(ui.inputEpoch) { VoiceInput.available(ctx) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // AI and emoji panels exclude each other: opening one closes the other. peekSource runs
        // only when the AI panel opens, not when it closes.
        ToolButton("✨", ui.aiMode) {
            ui.aiMode = !ui.aiMode; ui.emojiOpen = false
            if (ui.aiMode) service.peekSource()
        }
        EmojiButton(ui.emojiOpen) { ui.emojiOpen = !ui.emojiOpen; ui.aiMode = false }
        // 没有识别服务时变淡，点了仍走 VoiceInput 自己的报错
        Box(Modifier.alpha(if (canVoice) 1f else 0.4f)) {
            ToolButton("🎤", ui.voiceActive) { if (ui.voiceActive) service.stopVoice() else service.startVoice() }
        }
        Box(Modifier.weight(1f).padding(horizontal = 6.dp)) {
            // A dictionary error replaces the persona line, and tapping it calls loadDictionary
            // again.
            if (ui.engineError.isNotEmpty()) {
                Text(
                    ui.engineError, color = danger, fontSize = 12.sp, maxLines = 2,
                    modifier = Modifier.clickable { service.loadDictionary() },
                )
            } else {
                Row(
                    Modifier.clickable { service.openPersonaPicker() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A persona named 小雨 with three personas reads "♥ 小雨 · 3"; with no name it
                    // reads "♥ 选人设", and a count of 0 adds nothing.
                    Text(
                        "♥ " + ui.personaName.ifEmpty { "选人设" } + if (ui.personaCount > 0) " · ${ui.personaCount}" else "",
                        color = roseDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
                    )
                    if (ui.rhythmText.isNotEmpty()) {
                        Text(
                            "  " + ui.rhythmText, color = inkHint, fontSize = 11.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
        // Sound goes through the service rather than ui, and the icon follows ui.soundOn.
        ToolButton(if (ui.soundOn) "🔊" else "🔈") { service.setSoundOn(!ui.soundOn) }
        ToolButton("⌄") { service.hide() }
    }
}

// ---- 按键 ----

@Composable
private fun Keys(service: CrushImeService, holder: KeyPreviewState) {
    val ui = service.ui
    val m = LocalKbMetrics.current
    // Kept with remember so the space key's drag mode survives recomposition of the rows; only
    // SpaceKey reads or writes it.
    val cursorMode = remember { mutableStateOf(false) }
    // Every letter key commits through appendLetter, then gives tap feedback.
    val letter: (Char) -> Unit = { c -> service.appendLetter(c); service.tapFeedback() }
    // The line colour shows through the gaps as key separators. Half a gap here plus each row's
    // own half gap gives the outer edges the same gap as between rows.
    Column(Modifier.fillMaxWidth().background(line).padding(horizontal = m.sidePad, vertical = m.gapV / 2)) {
        // Digits follow key position: (i + 1) % 10 gives q → 1 through o → 9, and p → 0.
        KeyRow {
            // 长按第一行出数字
            ROW1.forEachIndexed { i, c ->
                Key(c.toString(), "k_$c", holder, preview = c.toString(), alt = listOf("${(i + 1) % 10}"),
                    onAlt = { service.commit(it) }) { letter(c) }
            }
        }
        // The row's inset is ROW2_INSET in total; sidePad is subtracted because the column already
        // applied it.
        KeyRow(Modifier.padding(horizontal = KbMetrics.ROW2_INSET - m.sidePad)) {
            ROW2.forEach { c -> Key(c.toString(), "k_$c", holder, preview = c.toString()) { letter(c) } }
        }
        KeyRow {
            // Function keys get no preview holder, so pressing them shows no bubble.
            Key(if (ui.englishMode) "EN" else "中", "k_lang", null, weight = 1.5f, fn = true) {
                service.toggleEnglish(); service.tapFeedback()
            }
            ROW3.forEach { c -> Key(c.toString(), "k_$c", holder, preview = c.toString()) { letter(c) } }
            // repeatable keeps deleting while the key is held.
            Key("⌫", "k_del", null, weight = 1.5f, fn = true, repeatable = true) {
                service.backspace(); service.tapFeedback()
            }
        }
        KeyRow {
            Key("🌐", "k_ime", null, weight = 1.2f, fn = true) { service.pickAnotherIme() }
            val punct = if (ui.englishMode) PUNCT_EN else PUNCT_ZH
            // The key face and a tap give the first mark; a long press offers the full list, first
            // mark included.
            Key(punct[0], "k_punct", holder, preview = punct[0], alt = punct, onAlt = { service.commit(it) }) {
                service.commit(punct[0]); service.tapFeedback()
            }
            SpaceKey(service, holder, cursorMode)
            // The label comes from ui.enterLabel; enter = true gives the rose background and light
            // text.
            Key(ui.enterLabel, "k_enter", null, weight = 2f, enter = true) { service.enter(); service.tapFeedback() }
        }
    }
}

@Composable
private fun KeyRow(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val m = LocalKbMetrics.current
    Row(
        modifier.fillMaxWidth().height(m.rowH).padding(vertical = m.gapV / 2),
        horizontalArrangement = Arrangement.spacedBy(m.gapH),
        content = content,
    )
}

/** 一个键：按下预览、松手上屏，长按出备选（单个直接上屏，多个弹一排），可自动连发。 */
@Composable
private fun RowScope.Key(
    label: String,
    tag: String,
    holder: KeyPreviewState?,
    weight: Float = 1f,
    preview: String = "",
    repeatable: Boolean = false,
    alt: List<String> = emptyList(),
    onAlt: ((String) -> Unit)? = null,
    fn: Boolean = false,
    enter: Boolean = false,
    onTap: () -> Unit,
) {
    val m = LocalKbMetrics.current
    val haptic = LocalHapticFeedback.current
    val pressed = remember { mutableStateOf(false) }
    val bounds = remember { mutableStateOf(Rect.Zero) }
    // The pointer coroutine is not keyed on onTap, so it reads the latest lambda through this
    // state instead of restarting whenever the caller passes a new one.
    val tap = rememberUpdatedState(onTap)
    // Enter stays rose and only darkens when pressed; other keys turn soft rose when pressed,
    // otherwise canvas for function keys and surface for letters.
    val bg = when {
        enter -> if (pressed.value) roseDark else rose
        pressed.value -> roseSoft
        fn -> canvas
        else -> surface
    }
    Box(
        Modifier
            .weight(weight)
            .fillMaxHeight()
            .testTag(tag)
            .clip(RoundedCornerShape(m.radius))
            .background(bg)
            .onGloballyPositioned { bounds.value = it.boundsInWindow() }
            .pointerInput(preview, alt, repeatable) {
                coroutineScope {
                    keyGestures(
                        this@pointerInput, haptic, holder, preview, repeatable, null, alt,
                        { tap.value() }, pressed, bounds, onAlt,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (enter) surface else ink,
            fontSize = if (label.length > 1 || fn || enter) m.symbol else m.letter,
            maxLines = 1,
        )
        // 长按出的备选（数字）标在右上角
        if (alt.size == 1) {
            Text(alt[0], color = inkHint, fontSize = 9.sp, modifier = Modifier.align(Alignment.TopEnd).padding(end = 3.dp, top = 1.dp))
        }
    }
}

/** 空格：点按出空格（或上屏首选），按住后左右拖动移光标。 */
@Composable
private fun RowScope.SpaceKey(service: CrushImeService, holder: KeyPreviewState, cursorMode: MutableState<Boolean>) {
    val ui = service.ui
    val m = LocalKbMetrics.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current
    val pressed = remember { mutableStateOf(false) }
    val bounds = remember { mutableStateOf(Rect.Zero) }
    // 12 dp is turned into pixels with the current density and handed to the pointer handler as
    // its step.
    val step = with(density) { 12.dp.toPx() }
    // 按住再久一点，提示换成光标条
    LaunchedEffect(pressed.value) {
        // The effect is keyed on pressed, so releasing the key cancels a running armCursorMode.
        // The anchor is the key's top centre, shifted into the same root-relative space as the
        // overlay.
        if (pressed.value) {
            val b = bounds.value
            armCursorMode(holder, b.center.x - holder.rootX, b.top - holder.rootY, cursorMode)
        }
    }
    Box(
        Modifier
            .weight(4f)
            .fillMaxHeight()
            .testTag("k_space")
            .clip(RoundedCornerShape(m.radius))
            .background(if (pressed.value) roseSoft else surface)
            .onGloballyPositioned { bounds.value = it.boundsInWindow() }
            .pointerInput(Unit) {
                spaceKeyPointerInput(
                    haptic, holder, step,
                    onCursorStep = { right -> service.moveCursor(right) },
                    onTap = { service.space(); service.tapFeedback() },
                    isPressed = pressed, keyBounds = bounds, cursorMode = cursorMode,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            when {
                cursorMode.value -> "◀ 拖动移光标 ▶"
                ui.englishMode -> "English"
                else -> "撩宝拼音"
            },
            color = inkHint, fontSize = m.symbol, maxLines = 1,
        )
    }
}

/** 按键预览层：按下的字、长按弹出的一排备选、或自定义内容（空格的 ◀ ▶）。 */
@Composable
private fun BoxScope.KeyPreviewOverlay(holder: KeyPreviewState, onSymbol: (String) -> Unit) {
    // Nothing is composed while the holder is hidden, so the overlay costs no layout between
    // presses.
    if (!holder.visible) return
    val d = LocalDensity.current
    val content = holder.content
    when {
        // Custom content outranks the symbol row, and the symbol row outranks the single-key
        // bubble.
        content != null -> content()
        holder.symbols.isNotEmpty() -> {
            // 点别处收起
            Box(
                Modifier.matchParentSize().clickable(
                    interactionSource = remember { MutableInteractionSource() }, indication = null,
                ) { holder.close() },
            )
            val cell = 38.dp
            // The row is 38 dp per symbol, so seven punctuation marks make it 266 dp wide.
            val w = with(d) { (cell * holder.symbols.size.toFloat()).toPx() }
            // The row is centred on the anchor and kept inside the root. coerceAtLeast(0) keeps
            // the upper bound valid when the row is wider than the keyboard, and then it starts at
            // 0.
            val x = (holder.anchorX - w / 2).coerceIn(0f, (holder.rootW - w).coerceAtLeast(0f))
            // The row sits 50 dp above the anchor and is clamped only at the top of the keyboard.
            val y = (holder.anchorY - with(d) { 50.dp.toPx() }).coerceAtLeast(0f)
            Row(
                Modifier.offset { IntOffset(x.toInt(), y.toInt()) }
                    .clip(RoundedCornerShape(10.dp)).background(surface)
                    .padding(vertical = 2.dp),
            ) {
                holder.symbols.forEachIndexed { i, s ->
                    Box(
                        Modifier.size(cell, 44.dp).clip(RoundedCornerShape(8.dp))
                            .background(if (holder.actionMode && i == holder.activeAction) roseSoft else Color.Transparent)
                            .clickable { onSymbol(s) },
                        contentAlignment = Alignment.Center,
                    ) { Text(s, color = ink, fontSize = 20.sp) }
                }
            }
        }
        holder.text.isNotEmpty() -> {
            // The single-key bubble is 46 by 54 dp, centred on the anchor and lifted 56 dp above
            // it, with the same clamping as the row.
            val w = with(d) { 46.dp.toPx() }
            val x = (holder.anchorX - w / 2).coerceIn(0f, (holder.rootW - w).coerceAtLeast(0f))
            val y = (holder.anchorY - with(d) { 56.dp.toPx() }).coerceAtLeast(0f)
            Box(
                Modifier.offset { IntOffset(x.toInt(), y.toInt()) }.size(46.dp, 54.dp)
                    .clip(RoundedCornerShape(10.dp)).background(surface),
                contentAlignment = Alignment.Center,
            ) { Text(holder.text, color = roseDark, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
        }
    }
}

// ---- AI 面板 ----

/**
 * 读她的消息（剪贴板 / 输入框 / 聊天记录）→ 选风格和场景 → 生成候选；点候选上屏并记进当前人设。
 */
@Composable
private fun AiPanel(service: CrushImeService, height: Dp) {
    val ui = service.ui
    val scope = rememberCoroutineScope()
    // A chosen reply is committed, logged as the user's own message, and the panel drops back to
    // the keys.
    val send: (String) -> Unit = { s -> service.commit(s); service.logMe(s); ui.aiMode = false }
    fun generate() {
        // The busy flag drops taps while a request runs; the pill also shows 生成中….
        if (ui.busy) return
        scope.launch {
            // Error, hint and old candidates are cleared before the request, so nothing from the
            // previous run lingers beside the new result.
            ui.busy = true; ui.error = ""; ui.hint = ""; ui.candidates = emptyList()
            try {
                val (text, label) = service.resolveSource()
                ui.sourceLabel = label
                // The preview is flattened to one line and cut to 24 characters.
                ui.sourcePreview = text.replace("\n", " ").take(24)
                // With no source text there is no request, only a hint; finally still clears busy
                // after the return.
                if (text.isEmpty()) {
                    ui.hint = "先复制她发来的消息，再点「生成」"
                    return@launch
                }
                val r = service.reply(text, ui.styles[ui.styleIndex], ui.scenes[ui.sceneIndex])
                // 只有剪贴板来的才算她说的话
                service.logHer(text, SourcePicker.countAsHerSaid(SourcePicker.Pick(text, label)))
                ui.candidates = r.candidates
                ui.strategy = r.strategy; ui.mood = r.mood; ui.moodHint = r.moodHint
                if (r.candidates.isEmpty()) ui.hint = "这次没有合适的回复，换个风格再试"
            } catch (e: Exception) {
                // A thrown message is shown as is, and an exception without one gets the generic
                // text.
                ui.error = e.message ?: "生成失败，稍后再试"
            } finally {
                ui.busy = false
            }
        }
    }
    Column(Modifier.fillMaxWidth().height(height).padding(horizontal = 8.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                if (ui.sourceLabel.isEmpty()) "没读到她的消息" else "${ui.sourceLabel}：${ui.sourcePreview}",
                color = inkSub, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (ui.sourceIsDraft) Text(" 像草稿", color = danger, fontSize = 11.sp)
            // The text uses weight with fill = false so it takes only the width it needs, and this
            // spacer pushes the 键盘 pill to the end.
            Spacer(Modifier.weight(1f))
            Pill("键盘") { ui.aiMode = false }
        }
        if (ui.personaName.isNotEmpty()) {
            // Only the non-empty parts among name, goal and rhythm advice are joined with " · ".
            Text(
                listOf(ui.personaName, ui.personaGoal, ui.rhythmAdvice).filter { it.isNotEmpty() }.joinToString(" · "),
                color = inkHint, fontSize = 11.sp, maxLines = 1,
            )
        }
        Row(Modifier.padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            ui.styles.forEachIndexed { i, s -> Pill(s, i == ui.styleIndex) { ui.styleIndex = i } }
            Spacer(Modifier.weight(1f))
            Pill(if (ui.busy) "生成中…" else "生成回复", selected = true) { generate() }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
            ui.scenes.forEachIndexed { i, s -> Pill(s, i == ui.sceneIndex) { ui.sceneIndex = i } }
        }
        when {
            ui.error.isNotEmpty() -> Text(ui.error, color = danger, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            ui.hint.isNotEmpty() -> Text(ui.hint, color = inkHint, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            ui.mood.isNotEmpty() -> Text(
                "她：${ui.mood}，${ui.moodHint}" + if (ui.strategy.isNotEmpty()) "（${ui.strategy}）" else "",
                color = inkSub, fontSize = 12.sp, maxLines = 2, modifier = Modifier.padding(top = 4.dp),
            )
        }
        // Quick phrases show only while idle with no candidates, and they are hidden during a
        // request.
        if (ui.candidates.isEmpty() && !ui.busy) {
            LazyRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    QUICK.size,
                    key = IdlePanelKey({ it!! }, QUICK),
                    contentType = IdlePanelContentType(IdlePanelDefaultKey, QUICK),
                ) { i -> IdlePanelItemContent(i, QUICK, send) }
            }
        }
        // weight(1f) gives the candidate list the rest of the fixed panel height, so long results
        // scroll inside it.
        LazyColumn(Modifier.weight(1f).padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(ui.candidates) { c ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(surface)
                        .clickable { send(c.text) }.padding(horizontal = 10.dp, vertical = 6.dp),
                ) {
                    Text(c.text, color = ink, fontSize = 14.sp)
                    Text(
                        listOf(c.style, "情商 ${c.eqScore}", c.timing).filter { it.isNotEmpty() }.joinToString(" · "),
                        color = inkHint, fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/** 人设选单：同名的已由服务带上 id 尾号。 */
@Composable
private fun PersonaPicker(service: CrushImeService, height: Dp) {
    val ui = service.ui
    // The active id is looked up again only when personaOptions changes, not on every
    // recomposition.
    val activeId = remember(ui.personaOptions) { service.currentPersona()?.id }
    Column(Modifier.fillMaxWidth().height(height).padding(horizontal = 10.dp, vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("切换人设", color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            ToolButton("✕") { ui.personaPickerOpen = false }
        }
        // The empty message sits above a LazyColumn that then has no rows.
        if (ui.personaOptions.isEmpty()) {
            Text("还没有人设，去撩宝 App 里建一个", color = inkHint, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        LazyColumn {
            // Each option is destructured into id and label; the id drives the highlight and
            // activation.
            items(ui.personaOptions) { (id, label) ->
                Row(
                    Modifier.fillMaxWidth().clickable { service.activatePersona(id) }.padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, color = if (id == activeId) roseDark else ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    if (id == activeId) Text("✓", color = roseDark, fontSize = 15.sp)
                }
            }
        }
    }
}

/** 小圆角选择块（风格、场景、按钮）。 */
@Composable
private fun Pill(text: String, selected: Boolean = false, onClick: () -> Unit) {
    // Fixed at 24 dp high, so rows of pills line up whatever their text.
    Box(
        Modifier.height(24.dp).clip(RoundedCornerShape(12.dp)).background(if (selected) roseSoft else surface)
            .clickable(onClick = onClick).padding(horizontal = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) roseDark else inkSub, fontSize = 12.sp, maxLines = 1)
    }
}
