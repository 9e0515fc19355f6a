/*
 * Renders the opener screen, where the user fills in her profile details and generates candidate
 * first messages. Each text field writes straight into a MainViewModel property. The button calls
 * generateOpeners(), and the screen reads openerLoading, openerResult and openerError back to
 * choose between shimmer placeholders, ranked OpenerCards or an empty state. Three LaunchedEffects
 * share the local scroll state: one re-prefills the form when the active persona changes, one
 * counts finished generations, and the last uses that count to scroll to the result header, whose
 * y position onGloballyPositioned records.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.Opener
import com.solterex.crushkeyboard.ui.components.*
import com.solterex.crushkeyboard.ui.theme.*
import com.solterex.crushkeyboard.vm.MainViewModel
import kotlinx.coroutines.delay

// ───────────── 开场方案 ─────────────

@Composable
fun OpenerScreen(vm: MainViewModel) {
    // Used only by the copy button on each card, which puts that opener's text on the clipboard as
    // an AnnotatedString.
    val clip = LocalClipboardManager.current
    // A null result means nothing has been generated yet, which labels the main button "生成开场方案"
    // instead of "换一批" and hides the empty state.
    val r = vm.openerResult
    // 自动滚动：生成完成后把视区滚到结果区起点上方约 12dp。
    val scroll = rememberScrollState()
    // Stays 0 until the result header has been laid out, and the scroll effect treats 0 as "no
    // anchor yet".
    var resultTop by remember { mutableStateOf(0) }
    // Needed only to turn the 12.dp scroll margin into pixels for animateScrollTo.
    val density = LocalDensity.current

    // 选中的人设变化时，自动把人设信息填进表单
    val selectedId = vm.activePersona?.id
    // The key is the id, not the persona object, so this runs on first composition and then only
    // when the id changes, including when it becomes null.
    LaunchedEffect(selectedId) { vm.autoPrefillOpener() }

    // 生成结束且拿到结果时递增 tick，触发自动滚动
    var resultTick by remember { mutableIntStateOf(0) }
    // Keyed on both values, so it restarts when loading flips or a different result arrives. It
    // counts only settled states that have a result. Entering the screen with an old result
    // already present also counts, and that scrolls to it.
    LaunchedEffect(vm.openerLoading, r) {
        if (!vm.openerLoading && r != null) resultTick += 1
    }
    LaunchedEffect(resultTick) {
        // Zero is the starting value, so the first run of this effect does nothing until the
        // effect above has counted a result.
        if (resultTick == 0) return@LaunchedEffect
        delay(120) // 等结果区布局完、拿到锚点 y 再滚
        // If the header was never placed, for example when the result has no openers and the empty
        // state shows instead, resultTop stays 0 and no scroll happens.
        if (resultTop > 0) {
            // Example: resultTop 900px at density 2.75 makes 12.dp equal 33px, so the target is
            // 867. A header closer to the top than the margin gives a negative target, which is
            // clamped to 0.
            val target = (resultTop - with(density) { 12.dp.toPx() }).toInt()
            scroll.animateScrollTo(target.coerceAtLeast(0))
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(canvas)
            .verticalScroll(scroll)
            .padding(horizontal = 18.dp)
    ) {
        Spacer(Modifier.height(14.dp))
        // The chip shows only when at least one persona exists. If none is active, its label falls
        // back to "档案". Tapping it prefills on request, unlike the automatic prefill above.
        PageHeader("开场方案", "把她资料里的一句话变成能发出去的第一条消息。") {
            if (vm.personas.isNotEmpty()) {
                Box(
                    Modifier.clip(RoundedCornerShape(50)).background(roseSoft)
                        .clickable { vm.prefillOpenerFromPersona() }
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) { Text("用 ${vm.activePersona?.name ?: "档案"}", color = roseDark, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
        Spacer(Modifier.height(16.dp))

        // 表单：她的资料分组在一张卡里
        CrushCard(Modifier, PaddingValues(16.dp)) {
            SectionLabel("她的资料", hint = "贴得越全，开场越准")
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f)) {
                    SmallLabel("称呼")
                    Spacer(Modifier.height(5.dp))
                    CrushTextField(vm.openerHerName, { vm.openerHerName = it }, "林小满", maxChars = 24, singleLine = true, fontSize = 14)
                }
                Column(Modifier.width(66.dp)) {
                    SmallLabel("年龄")
                    Spacer(Modifier.height(5.dp))
                    // Non-digits are dropped first and then only two characters are kept. For
                    // example, "2a93" becomes "293" and then "29", so the age is always empty or
                    // one to two digits.
                    CrushTextField(vm.openerHerAge, { vm.openerHerAge = it.filter { c -> c.isDigit() }.take(2) }, "29", maxChars = 24, singleLine = true, fontSize = 14)
                }
            }
            Spacer(Modifier.height(11.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1.4f)) { SmallLabel("职业 / 专业"); Spacer(Modifier.height(5.dp)); CrushTextField(vm.openerHerJob, { vm.openerHerJob = it }, "儿科医生", maxChars = 24, singleLine = true, fontSize = 14) }
                Column(Modifier.weight(1f)) { SmallLabel("城市"); Spacer(Modifier.height(5.dp)); CrushTextField(vm.openerHerCity, { vm.openerHerCity = it }, "南京", maxChars = 24, singleLine = true, fontSize = 14) }
            }
            Spacer(Modifier.height(11.dp))
            SmallLabel("她的标签"); Spacer(Modifier.height(5.dp))
            // The placeholder asks for tags separated by the Chinese enumeration comma. This field
            // is also capped at 24 characters.
            CrushTextField(vm.openerHerTags, { vm.openerHerTags = it }, "跑步、猫、手账（顿号分隔）", maxChars = 24, singleLine = true, fontSize = 14)
            Spacer(Modifier.height(11.dp))
            SmallLabel("她的简介原文", required = true); Spacer(Modifier.height(5.dp))
            // The bio is the only multi-line field here and the only one without a maxChars
            // argument. It starts at seven lines tall.
            CrushTextField(vm.openerHerBio, { vm.openerHerBio = it }, "把她在青藤上写的那段话原样贴进来，这是最有用的材料", minLines = 7, fontSize = 13)
            Spacer(Modifier.height(11.dp))
            SmallLabel("我这轮想达到什么"); Spacer(Modifier.height(5.dp))
            CrushTextField(vm.openerIntent, { vm.openerIntent = it }, "可不填，比如：想让她愿意回我第一句", maxChars = 24, singleLine = true, fontSize = 14)
        }

        // 我是谁提示（非阻断，柔和引导）
        if (!vm.myProfile.ready) {
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(warnSoft).padding(13.dp)) {
                Text(
                    "你还没填自己的人设。现在也能生成，但开场里就没有「我也喜欢这个」这种能让两个人对上的内容 —— 去「我的人设」填一遍会明显更好。",
                    color = warn, fontSize = 11.5.sp, lineHeight = 18.sp
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        // 主操作：生成 / 换一批
        PrimaryButton(if (r == null) "生成开场方案" else "换一批", { vm.generateOpeners() }, enabled = !vm.openerLoading, loading = vm.openerLoading, icon = painterResource(R.drawable.ic_bolt))

        Spacer(Modifier.height(12.dp))
        // Dismissing the error sets openerError to an empty string rather than null.
        ErrorBar(vm.openerError, { vm.openerError = "" })
        Spacer(Modifier.height(6.dp))

        // Loading is checked first, so old results disappear while a new batch is generated and
        // three placeholder cards take their place.
        if (vm.openerLoading) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { repeat(3) { ShimmerCard(lines = 3) } }
        } else if (r != null && r.openers.isNotEmpty()) {
            // 结果区起点，记录它在父布局里的 y 作为自动滚动锚点
            Box(Modifier.onGloballyPositioned { resultTop = it.positionInParent().y.toInt() }) {
                // An "offline" source changes the hint text and adds a notice whose action runs
                // generateOpeners() again.
                SectionLabel("给她发哪一句", hint = if (r.source == "offline") "离线规则" else "按优先级排好了")
            }
            Spacer(Modifier.height(10.dp))
            if (r.source == "offline") { OfflineNotice { vm.generateOpeners() }; Spacer(Modifier.height(10.dp)) }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Cards are numbered from 1, and OpenerCard gives number 1 the highlighted
                // recommended style.
                r.openers.forEachIndexed { i, o ->
                    OpenerCard(i + 1, o) { clip.setText(AnnotatedString(o.text)) }
                }
            }
            // 对方回复后的下一步提示（纯文案）
            Spacer(Modifier.height(12.dp))
            // This tip is fixed text that shows under every non-empty result list.
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(roseSofter).padding(13.dp)) {
                Text("第一条只用来让她愿意回。她回了以后，别急着展示自己，先顺着她说的那句往下问一层。", color = roseDark, fontSize = 11.5.sp, lineHeight = 18.sp)
            }
        } else {
            // 有结果但没有候选：空状态
            if (r != null) EmptyState(painterResource(R.drawable.ic_bolt), "这次没生成出来", "把她简介里最有意思的那一句单独贴进去，再点一次。")
        }
        // Bottom margin so the last card or tip is not flush with the scroll end.
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Field caption. When required is true it adds a rose "必填" marker, but nothing here checks that
 * the field is filled.
 */
@Composable private fun SmallLabel(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = inkSub, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        if (required) { Spacer(Modifier.width(3.dp)); Text("必填", color = rose, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
private fun OpenerCard(index: Int, o: Opener, onCopy: () -> Unit) {
    // Only the first card starts expanded. Cards leave composition while the loading shimmer
    // shows, so each new batch starts again with just card 1 open.
    var detail by remember { mutableStateOf(index == 1) }

    // 优先级第 1 条做成「推荐主角」：粉描边 + 序号实心。
    CrushCard(Modifier.then(if (index == 1) Modifier.border(1.5.dp, rose, RoundedCornerShape(18.dp)) else Modifier), PaddingValues(15.dp)) {
        // 顶栏：序号 chip + 角度标签 + 风险
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The number chip is solid rose with white text for the first card and soft rose for
            // the others.
            Box(
                Modifier.size(20.dp).clip(CircleShape)
                    .background(if (index == 1) rose else roseSoft),
                contentAlignment = Alignment.Center
            ) { Text(index.toString(), color = if (index == 1) Color.White else roseDark, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(8.dp))
            // A blank angle is shown as "开场" so the tag never renders empty.
            Tag(o.angle.ifBlank { "开场" }, roseSoft, roseDark)
            Spacer(Modifier.width(6.dp))
            // Only a risk of exactly "中" shows the warning style. Any other value, including
            // blank, shows as "安全" in the good colours.
            Tag(if (o.risk == "中") "稍有风险" else "安全", if (o.risk == "中") warnSoft else goodSoft, if (o.risk == "中") warn else good)
            Spacer(Modifier.weight(1f))
            if (index == 1) Text("建议先试这条", color = rose, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }

        // 正文
        Spacer(Modifier.height(10.dp))
        Text(o.text, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 23.sp)

        // 操作列
        Spacer(Modifier.height(11.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // This interaction source goes with indication = null on the details toggle, so that
            // toggle has no press ripple while the copy button keeps the default one.
            val ix = remember { MutableInteractionSource() }
            Box(
                Modifier.weight(1f).height(36.dp).clip(RoundedCornerShape(11.dp)).background(rose)
                    .clickable(onClick = onCopy),
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.ic_copy), null, Modifier.size(14.dp), tint = Color.White)
                    Spacer(Modifier.width(5.dp)); Text("复制这句", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Tapping this flips the card's local detail state, and its label changes between
            // "收起理由" and "为什么这句成立" to match.
            Box(
                Modifier.height(36.dp).clip(RoundedCornerShape(11.dp)).background(canvas)
                    .border(1.dp, line, RoundedCornerShape(11.dp))
                    .clickable(interactionSource = ix, indication = null, onClick = { detail = !detail })
                    .padding(horizontal = 13.dp),
                contentAlignment = Alignment.Center
            ) { Text(if (detail) "收起理由" else "为什么这句成立", color = inkSub, fontSize = 12.5.sp) }
        }

        // 展开：理由与她可能的回复
        AnimatedVisibility(detail) { Column {
            // Each detail section shows only when its text is not blank. If why and firstReplyHint
            // are both blank, expanding the card adds nothing.
            if (o.why.isNotBlank()) {
                Spacer(Modifier.height(12.dp)); HairLine()
                Spacer(Modifier.height(11.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Box(Modifier.size(6.dp).clip(CircleShape).background(rose).padding(top = 0.dp)); Spacer(Modifier.width(8.dp))
                    Text(o.why, color = inkSub, fontSize = 12.5.sp, lineHeight = 19.sp)
                }
            }
            // The expected-reply box uses the cool colour at 60% alpha so it reads apart from the
            // rose reasoning row above it.
            if (o.firstReplyHint.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(coolSoft.copy(alpha = 0.6f)).padding(11.dp)) {
                    Column { Text("她大概会", color = cool, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(4.dp)); Text(o.firstReplyHint, color = Color(0xFF2C4A80), fontSize = 12.sp, lineHeight = 18.sp) }
                }
            }
        } }
    }
}

/**
 * Small rounded pill used for the angle and risk labels in each card's top row, with the colours
 * passed in by the caller.
 */
@Composable private fun Tag(text: String, bg: Color, fg: Color) {
    Box(Modifier.clip(RoundedCornerShape(7.dp)).background(bg).padding(horizontal = 7.dp, vertical = 2.dp)) {
        Text(text, color = fg, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}
