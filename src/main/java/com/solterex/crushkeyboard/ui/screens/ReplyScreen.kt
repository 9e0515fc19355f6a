/*
 * Renders the quick-reply screen, where the user enters the other person's message, picks a
 * relationship scene and a tone, can add optional background, and asks MainViewModel for reply
 * candidates. The composables read and write view-model properties directly: replyInput,
 * replyScene, replyStyle and replyProfile as inputs, replyLoading, replyError and replyResult as
 * the request outcome, plus the polish fields and sentHint. ReplyScreen holds the scrolling body
 * and a fixed bottom bar. ReplyColumn, ResultBlock, PolishBlock, RhythmBar and PersonaStrip each
 * draw one part of it. When loading ends with a result, the body scrolls so the result area is
 * near the top.
 */
package com.solterex.crushkeyboard.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.Rhythm
import com.solterex.crushkeyboard.ui.components.CrushCard
import com.solterex.crushkeyboard.ui.components.CrushTextField
import com.solterex.crushkeyboard.ui.components.EmptyState
import com.solterex.crushkeyboard.ui.components.ErrorBar
import com.solterex.crushkeyboard.ui.components.PageHeader
import com.solterex.crushkeyboard.ui.components.PrimaryButton
import com.solterex.crushkeyboard.ui.components.PillChip
import com.solterex.crushkeyboard.ui.components.QuotaPill
import com.solterex.crushkeyboard.ui.components.SectionLabel
import com.solterex.crushkeyboard.ui.components.ShimmerCard
import com.solterex.crushkeyboard.ui.theme.Canvas
import com.solterex.crushkeyboard.ui.theme.Good
import com.solterex.crushkeyboard.ui.theme.GoodSoft
import com.solterex.crushkeyboard.ui.theme.InkHint
import com.solterex.crushkeyboard.ui.theme.InkSub
import com.solterex.crushkeyboard.ui.theme.Rose
import com.solterex.crushkeyboard.ui.theme.RoseSoft
import com.solterex.crushkeyboard.vm.MainViewModel
import kotlinx.coroutines.delay
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import com.solterex.crushkeyboard.data.ReplyResult
import com.solterex.crushkeyboard.ui.components.CandidateCard
import com.solterex.crushkeyboard.ui.components.FieldLabel
import com.solterex.crushkeyboard.ui.components.FollowUpCard
import com.solterex.crushkeyboard.ui.components.GhostButton
import com.solterex.crushkeyboard.ui.theme.Ink
import com.solterex.crushkeyboard.ui.theme.Line
import com.solterex.crushkeyboard.ui.theme.RoseDark
import com.solterex.crushkeyboard.ui.theme.RoseSofter
import com.solterex.crushkeyboard.ui.theme.Surface
import com.solterex.crushkeyboard.ui.theme.canvas
import com.solterex.crushkeyboard.ui.theme.cool
import com.solterex.crushkeyboard.ui.theme.coolSoft
import com.solterex.crushkeyboard.ui.theme.good
import com.solterex.crushkeyboard.ui.theme.goodSoft
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.roseSofter
import com.solterex.crushkeyboard.ui.theme.surface
import com.solterex.crushkeyboard.ui.theme.warn
import com.solterex.crushkeyboard.ui.theme.warnSoft

/**
 * Each sample pairs a message with the scene value it sets on replyScene when tapped.
 */
private val SAMPLES = listOf(
    "今天好累" to "暧昧",
    "在干嘛" to "暧昧",
    "我到家了" to "恋爱",
    "随便你吧" to "恋爱",
    "早点睡" to "朋友",
    "这周有空吗" to "暧昧"
)

/**
 * Each callback parameter defaults to a no-op. onAvatarClick drives the header button, and
 * onPersonaClick and onPersonaSwitch are handed to the persona strip.
 */
@Composable
fun ReplyScreen(
    vm: MainViewModel,
    onPersonaClick: () -> Unit = {},
    onDismiss: () -> Unit = {},
    onAvatarClick: () -> Unit = {},
    onPersonaSwitch: () -> Unit = {},
) {
    // The section starts open only if replyProfile already holds text when the screen is first
    // composed. After that it is a purely local toggle, so later changes to replyProfile do not
    // open or close it.
    var expanded by remember { mutableStateOf(vm.replyProfile.isNotEmpty()) }
    val scroll = rememberScrollState()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val persona = vm.activePersona
    // Keyed on the persona id and its message count, so vm.rhythm() runs again only when the
    // persona changes or its saved message count changes, not on every recomposition. With no
    // active persona the report is null and no rhythm bar is drawn.
    val report = remember(persona?.id, persona?.msgCount) {
        if (vm.activePersona != null) vm.rhythm() else null
    }

    // After a reply arrives, scroll so the result area sits just below the top of the viewport.
    var resultAnchor by remember { mutableStateOf(0) }
    // Counts result arrivals. The scroll effect below is keyed on this counter, so it runs once
    // per arrival, and the starting value 0 lets it do nothing on first composition.
    var resultTick by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Restarts whenever loading or the result changes, and bumps the counter only in the settled
    // state of not loading with a result present. On regenerate, loading going true does nothing,
    // and loading going false with the new result bumps it once. If a result already exists when
    // the screen is composed, it also bumps, so the screen scrolls to it.
    LaunchedEffect(vm.replyLoading, vm.replyResult) {
        if (!vm.replyLoading && vm.replyResult != null) resultTick++
    }
    LaunchedEffect(resultTick) {
        // Skips the initial run so opening the screen with no result never triggers a scroll.
        if (resultTick == 0) return@LaunchedEffect
        // Waits before reading resultAnchor so the value comes from a layout pass after the result
        // content replaced the shimmer cards. If the counter changes during the wait, this run is
        // cancelled and a new one starts.
        delay(140)
        val target = resultAnchor
        // An anchor of 0 means the box has not been positioned yet or sits at the very top, and no
        // scroll is done. Example: anchor 1200 px at density 3 gives an offset of 30 px, so the
        // target is 1170. An anchor of 20 px gives -10, which is clamped to 0.
        if (target > 0) {
            val offset = with(density) { 10.dp.toPx() }.toInt()
            scroll.animateScrollTo((target - offset).coerceAtLeast(0))
        }
    }

    // The weighted body takes all height left over after the bottom bar, so the bar stays pinned.
    // imePadding lifts both above the soft keyboard so the main button stays reachable while
    // typing.
    Column(Modifier.fillMaxSize().imePadding()) {
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(14.dp))
            PageHeader(
                "闪电回复", "把对方的话贴进来，三秒给你三种说法",
                trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shows the remaining quota and the pro flag from vm.entitlement. The
                        // trailing lambda handed to it calls refreshEntitlement.
                        QuotaPill(
                            vm.entitlement.remaining, vm.entitlement.pro,
                        ) { vm.refreshEntitlement() }
                        Spacer(Modifier.width(8.dp))
                        Row(
                            Modifier.height(32.dp).clip(CircleShape).background(Canvas)
                                .clickable(onClick = onAvatarClick).padding(horizontal = 9.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(
                                painterResource(R.drawable.ic_person), null,
                                Modifier.size(17.dp), tint = InkHint
                            )
                            Text("我的", color = InkSub, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            )
            Spacer(Modifier.height(12.dp))
            // The main area of the strip calls onPersonaSwitch when a persona is active and
            // onPersonaClick when none is. The edit action always calls onPersonaClick.
            PersonaStrip(
                persona?.name,
                persona?.stage,
                persona?.goal,
                persona?.msgCount ?: 0,
                onPick = if (vm.activePersona != null) onPersonaSwitch else onPersonaClick,
                onEdit = onPersonaClick,
            )
            Spacer(Modifier.height(14.dp))
            // An UNKNOWN level is never shown here, even though RhythmBar has colors for it.
            if (report != null && report.level != Rhythm.Level.UNKNOWN) {
                RhythmBar(report)
                Spacer(Modifier.height(10.dp))
            }
            // ReplyColumn is a ColumnScope extension, so it can only be called where a ColumnScope
            // receiver exists, which CrushCard's content lambda provides here.
            CrushCard(contentPadding = PaddingValues(15.dp)) {
                ReplyColumn(vm, clipboard, context)
            }
            // Samples are offered only while the input is empty. As soon as any text is typed,
            // pasted or filled in, the row animates away, and clearing the input brings it back.
            AnimatedVisibility(
                visible = vm.replyInput.isEmpty(),
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                Column {
                    Spacer(Modifier.height(14.dp))
                    Text(
                        "不知道写什么？点一个试试", color = InkSub,
                        fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(9.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The row is built by index over SAMPLES. PairItemContent(SAMPLES, vm)
                        // returns a function that is called right away with this item scope and
                        // the index, and that function draws each sample.
                        items(SAMPLES.size) { i -> PairItemContent(SAMPLES, vm)(this, i) }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("这是什么关系")
            Spacer(Modifier.height(9.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(vm.config.scenes) { s ->
                    PillChip(s, vm.replyScene == s) {
                        // Tapping the selected chip sets the scene back to the empty string, so at
                        // most one scene is chosen, and empty means none.
                        vm.replyScene = if (vm.replyScene == s) "" else s
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("想要什么语气")
            Spacer(Modifier.height(9.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(vm.config.styles) { s ->
                    PillChip(s, vm.replyStyle == s) {
                        // Same toggle rule as the scene chips: at most one style, and tapping it
                        // again clears it to the empty string.
                        vm.replyStyle = if (vm.replyStyle == s) "" else s
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            // Flipping expanded only shows or hides the field. Collapsing it keeps whatever is in
            // replyProfile.
            Row(
                Modifier.clip(RoundedCornerShape(12.dp))
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 2.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(15.dp).clip(CircleShape).background(RoseSoft),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (expanded) "\u2212" else "+", color = Rose,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                }
                Spacer(Modifier.width(7.dp))
                Text(
                    if (expanded) "收起关系背景" else "补充关系背景（可选，让回复更贴）",
                    color = InkSub, fontSize = 12.5.sp,
                )
            }
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                Column {
                    Spacer(Modifier.height(8.dp))
                    // Edits are written straight to replyProfile. The field is limited to three
                    // lines, and the text survives while the section is collapsed.
                    CrushTextField(
                        value = vm.replyProfile,
                        onValueChange = { vm.replyProfile = it },
                        hint = "例如：认识两周，同事介绍，她话不多但会主动找我",
                        minHeight = 56.dp,
                        maxLines = 3,
                        fontSize = 14,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // Result area; its position is the scroll target once a reply arrives.
            Box(Modifier.onGloballyPositioned { resultAnchor = it.positionInParent().y.toInt() }) {
                Column {
                    // Branch order sets priority: loading hides everything else, then an error,
                    // then a result. A new request therefore covers an old result with shimmer
                    // cards, and an error is shown even when an earlier result still exists.
                    when {
                        vm.replyLoading -> Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            ShimmerCard(lines = 3)
                            ShimmerCard(lines = 2)
                            ShimmerCard(lines = 3)
                        }
                        // Dismissing clears replyError only, so if a result is still held, the
                        // next branch shows it again.
                        vm.replyError.isNotEmpty() -> ErrorBar(vm.replyError, { vm.replyError = "" })
                        // vm.replyResult is read again here. This branch is only reached when the
                        // check above found it non-null. Candidate taps are routed to vm.markSent,
                        // and polish requests go to vm.polish.
                        vm.replyResult != null -> ResultBlock(
                            result = vm.replyResult!!,
                            polishList = vm.polishVersions,
                            polishing = vm.polishLoading,
                            polishEnabled = vm.config.polishEnabled,
                            onPolish = { text -> vm.polish(text) },
                            onRegenerate = { vm.generateReply() },
                            onCandidateClick = { vm.markSent(it) },
                        )
                        else -> EmptyState(
                            painterResource(R.drawable.ic_bolt),
                            "还没有回复",
                            "填入对方的话，点下面的按钮，会给你三种不同力度的说法",
                            compact = true,
                        )
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
        }

        // Acknowledgment banner for the last sent reply, above the main button.
        Box(
            Modifier.fillMaxWidth().background(Canvas).padding(horizontal = 16.dp)
                .padding(top = 8.dp, bottom = 10.dp)
        ) {
            Column {
                // The 8 dp gap below the banner uses the same flag but is not animated, so it
                // appears and disappears at once while the banner fades.
                val sentForVisibility = vm.sentHint.isNotEmpty()
                AnimatedVisibility(
                    visible = sentForVisibility,
                    enter = fadeIn() + expandVertically(),
                    exit = fadeOut() + shrinkVertically()
                ) {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .background(GoodSoft)
                            .padding(horizontal = 11.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_check), null,
                            Modifier.size(13.dp), tint = Good
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            vm.sentHint, color = Good, fontSize = 11.5.sp,
                            lineHeight = 16.sp,
                            modifier = Modifier.weight(1f)
                        )
                        Spacer(Modifier.width(6.dp))
                        // Tapping sets sentHint to the empty string, which hides the banner and
                        // its gap.
                        Text(
                            "知道了", color = Good, fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clip(RoundedCornerShape(7.dp))
                                .clickable { vm.sentHint = "" }
                                .padding(horizontal = 5.dp, vertical = 3.dp)
                        )
                    }
                }
                if (sentForVisibility) Spacer(Modifier.height(8.dp))
                // Once any result exists, the button switches label and icon but still calls
                // generateReply. It is disabled for whitespace-only input because isNotBlank is
                // checked, not isNotEmpty.
                val hasResult = vm.replyResult != null
                val btnLabel = if (hasResult) "换一批说法" else "生成高情商回复"
                val btnIcon = if (hasResult) R.drawable.ic_refresh else R.drawable.ic_bolt
                PrimaryButton(
                    label = btnLabel,
                    onClick = { vm.generateReply() },
                    icon = painterResource(btnIcon),
                    enabled = vm.replyInput.isNotBlank(),
                    loading = vm.replyLoading,
                )
            }
        }
    }
}

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun readCount(state: MutableIntState) = state.intValue

/**
 * Input card: a header with paste and clear actions over a multi-line field bound to
 * model.replyInput. Paste and clear also call clearReply, so a shown result never outlives the
 * text it was generated from.
 */
@Composable
private fun ColumnScope.ReplyColumn(
    model: MainViewModel,
    manager: ClipboardManager,
    context: Context,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            FieldLabel("对方说了什么", required = true)
            Spacer(Modifier.weight(1f))
            Text("贴上", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = rose, modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .clickable {
                    // Paste the trimmed clipboard text, capped at 1000 characters
                    val buf = manager.getText()?.text?.trim() ?: ""
                    // The text is trimmed before the blank check, so a clipboard holding only
                    // whitespace, or no text at all, gives a toast and leaves the input untouched.
                    if (buf.isBlank()) Toast.makeText(context, "剪贴板里没有文字", Toast.LENGTH_SHORT).show()
                    else {
                        // Example: a 1500-character paste keeps its first 1000 characters. The
                        // reply is cleared after the input is replaced, so the old result, error
                        // and loading display stop matching stale text.
                        model.replyInput = buf.take(1000)
                        model.clearReply()
                    }
                }.padding(horizontal = 6.dp, vertical = 3.dp))
            // The clear link exists only while there is input. It resets the input and the reply
            // together, which also brings the sample row back.
            if (model.replyInput.isNotEmpty()) {
                Spacer(Modifier.width(2.dp))
                Text("清空", fontSize = 12.sp, color = inkHint, modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .clickable {
                        model.replyInput = ""; model.clearReply()
                    }
                    .padding(horizontal = 6.dp, vertical = 3.dp))
            }
        }
        Spacer(Modifier.height(9.dp))
        // Typed edits go straight to replyInput. Unlike paste and clear, they do not call
        // clearReply, so an existing result stays visible while the text is edited.
        CrushTextField(model.replyInput, { model.replyInput = it }, "例如：今天好累 / 在干嘛 / 我到家了", minHeight = 92.dp, maxLines = 6)
        Spacer(Modifier.height(9.dp))
        Text("可以直接粘贴整段聊天记录，越完整判得越准", color = inkHint, fontSize = 11.5.sp)
    }
}

// 一份回复结果：策略与情绪头部、候选卡、跟进卡、润色按钮和润色结果。
@Composable
private fun ResultBlock(
    result: ReplyResult,
    polishList: List<String>,
    polishing: Boolean,
    polishEnabled: Boolean,
    onPolish: (String) -> Unit,
    onRegenerate: () -> Unit,
    onCandidateClick: (String) -> Unit = {},
) {
    // Renders one ReplyResult top to bottom. Only the source badge, mood row, polish button and
    // polish list depend on conditions; the candidates and follow-up card are always drawn.
    Column {
        // 策略 · AI 徽标：用一句中文说清这套答复「为什么这么切」，并标清是 AI 还是离线规则给出
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("切入策略 · ${result.strategy}", color = rose, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(
                when {
                    // Any source other than "dify" gets the offline label, whatever herStyle
                    // holds. herStyle only picks between the two AI labels. Example: source "dify"
                    // with an empty herStyle gives the plain AI label.
                    result.source != "dify" -> "离线备用"
                    result.herStyle.isNotEmpty() -> "AI 生成 · 已照她的语感"
                    else -> "AI 生成"
                },
                color = inkHint, fontSize = 11.5.sp,
            )
        }
        // 她此刻情绪：把对话里读到的情绪显式给用户看见
        if (result.mood.isNotBlank()) {
            Spacer(Modifier.height(9.dp))
            // The whole mood row is skipped when mood is blank. Within it, the divider and hint
            // appear only when moodHint is non-blank.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(11.dp))
                    .background(roseSofter)
                    .padding(horizontal = 11.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("她现在", color = inkHint, fontSize = 11.5.sp)
                Spacer(Modifier.width(6.dp))
                Text(result.mood, color = roseDark, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                // 一句人话解读情绪，用细竖线与标签隔开
                if (result.moodHint.isNotBlank()) {
                    Spacer(Modifier.width(8.dp))
                    Box(modifier = Modifier.width(1.dp).height(11.dp).background(roseSoft))
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the hint the remaining width so long text wraps inside the
                    // row instead of pushing past it.
                    Text(
                        result.moodHint,
                        color = inkSub, fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // 候选切入：一张张带风格标签 + 说明的候选卡
        for ((idx, c) in result.candidates.withIndex()) {
            // planIndex is the zero-based position in result.candidates. CandidateCard decides
            // which string it passes to onCopy, and from ReplyScreen that string reaches
            // vm.markSent.
            CandidateCard(
                text = c.text, score = c.eqScore, style = c.style, timing = c.timing, risk = c.risk,
                hint = c.reaction,
                planIndex = idx, onCopy = onCandidateClick,
            )
            Spacer(Modifier.height(11.dp))
        }

        Spacer(Modifier.height(3.dp))

        // 接得住的下一步：跟进话术三态（盼重聊 / 没回应 / 明确拒绝）+ 一句真诚边界
        FollowUpCard(
            positive = result.followupPositive, vague = result.followupVague,
            reject = result.followupReject, boundary = result.boundary,
        )

        Spacer(Modifier.height(13.dp))

        // 以第一条候选为底稿再润色一轮；远程配置关掉润色时不出现
        if (polishEnabled) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The click lambda is remembered against result and onPolish, so a new result or
            // callback rebuilds it and it never polishes a stale candidate.
            GhostButton(
                if (polishing) "润色中…" else "换个说法再润色",
                remember(result, onPolish) {
                    {
                        // Only the first candidate's text goes to onPolish. With no candidates
                        // the tap does nothing, and the text is read when tapped, not when built.
                        result.candidates.firstOrNull()?.let { onPolish(it.text) }
                    }
                },
                modifier = Modifier.weight(1f),
                icon = painterResource(R.drawable.ic_refresh),
            )
        }

        // The polished list shows whenever polishList is non-empty. It does not depend on
        // polishEnabled or on polishing.
        if (polishList.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            PolishBlock(polishList)
        }
    }
}

// Polish-result block: a card listing the numbered polished lines, where
// tapping a line copies it and shows a toast.

@Composable
private fun PolishBlock(list: List<String>) {
    // The clipboard and context are taken once for the whole block. Each row's click copies only
    // its own line.
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    CrushCard(contentPadding = PaddingValues(15.dp)) {
        Column {
            Text(
                "\u6da6\u8272\u7248\u672c",
                color = inkSub,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(10.dp))
            // Rows are numbered from 1. A divider follows every row except the last: with three
            // lines, dividers come after the first and second rows.
            list.forEachIndexed { index, line ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            // The copied text is the line exactly as stored, wrapped in an
                            // AnnotatedString with no styling.
                            clipboard.setText(AnnotatedString(line))
                            Toast.makeText(ctx, "\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show()
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "${index + 1}",
                        color = rose,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(16.dp)
                    )
                    Text(
                        line,
                        color = ink,
                        fontSize = 14.sp,
                        lineHeight = 21.sp
                    )
                }
                if (index != list.lastIndex) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(canvas)
                    )
                }
            }
        }
    }
}

/**
 * One-line summary of the conversation rhythm: a level dot and label, an
 * optional short detail, and the level's advice aligned to the end.
 */
@Composable
private fun RhythmBar(report: Rhythm.Report) {
    // Accent color (dot, label, border) and soft background per level.
    val (accent, soft) = when (report.level) {
        // Each level maps to an accent and a soft background. COOLING and SLOW share the warning
        // pair. The when is used as a value over the enum with no else, so every level, UNKNOWN
        // included, must have a branch.
        Rhythm.Level.HOT -> good to goodSoft
        Rhythm.Level.NORMAL -> cool to coolSoft
        Rhythm.Level.COOLING -> warn to warnSoft
        Rhythm.Level.SLOW -> warn to warnSoft
        Rhythm.Level.UNKNOWN -> inkHint to surface
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(soft)
            .border(1.dp, accent.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
            .padding(horizontal = 11.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(accent)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            report.level.label,
            color = accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The detail segment, with its leading separator, appears only when short() returns
        // non-empty text. It is drawn in the accent at 75% alpha.
        if (report.short().isNotEmpty()) {
            Text(
                " \u00b7 ${report.short()}",
                color = accent.copy(alpha = 0.75f),
                fontSize = 11.5.sp,
            )
        }
        // The weighted spacer takes the leftover width, pushing the level's advice to the end of
        // the row.
        Spacer(Modifier.weight(1f))
        Text(report.level.advice, color = inkSub, fontSize = 11.5.sp)
    }
}

// Persona strip: a bordered row showing the chosen persona's avatar,
// a status line and an edit action.
@Composable
private fun PersonaStrip(
    selectedName: String?,
    selectedStage: String?,
    selectedGoal: String?,
    chatCount: Int,
    onPick: () -> Unit,
    onEdit: () -> Unit = onPick,
) {
    val shape = RoundedCornerShape(14.dp)
    // Selection is judged by a non-blank name, not by whether a persona exists, so a persona with
    // a blank name is drawn as the empty, create-one state.
    val hasSelection = !selectedName.isNullOrBlank()
    // Example: name "A" with chatCount 5 adds the saved-count suffix after the name. With
    // chatCount 0, only the name part is shown. Without a selection, the prompt text is used.
    val title = when {
        !hasSelection -> "选一个她，回复才接得上"
        chatCount > 0 -> "正在和 $selectedName 聊 · 已存 $chatCount 条"
        else -> "正在和 $selectedName 聊"
    }
    // Null and blank parts are dropped before joining. With stage "A" and a blank goal the line
    // reads "A". If both are missing, the hint text is used instead.
    val detail = if (hasSelection) {
        listOfNotNull(selectedStage, selectedGoal)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
            .ifBlank { "点一下看现在该做什么" }
    } else {
        "建档案：她是谁、聊到哪、你想往哪走"
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (hasSelection) RoseSofter else Surface)
            .border(1.dp, if (hasSelection) RoseSoft else Line, shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip has two click targets. The avatar and text area call onPick, and the trailing
        // action text calls onEdit. When no onEdit is given, both targets run the same callback.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(10.dp))
                .clickable { onPick() }
                .padding(end = 8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(if (hasSelection) Rose else RoseSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar shows the first character of the name via take(1). The non-null
                // assertion is only reached when hasSelection holds, which requires a non-blank
                // name.
                Text(
                    text = if (hasSelection) selectedName!!.take(1) else "＋",
                    color = if (hasSelection) Color.White else Rose,
                    fontSize = if (hasSelection) 14.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    title,
                    color = Ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    detail,
                    color = InkHint,
                    fontSize = 11.sp,
                )
            }
        }
        // The action label depends only on hasSelection, and its click always calls onEdit,
        // whichever label is shown.
        Text(
            if (hasSelection) "换 / 改" else "去建",
            color = RoseDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(9.dp))
                .clickable { onEdit() }
                .padding(horizontal = 8.dp, vertical = 4.dp),
        )
    }
}
