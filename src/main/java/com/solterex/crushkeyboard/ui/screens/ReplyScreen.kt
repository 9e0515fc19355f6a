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
import androidx.compose.material3.Card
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
import com.solterex.crushkeyboard.ui.components.QuotaPill
import com.solterex.crushkeyboard.ui.components.SectionLabel
import com.solterex.crushkeyboard.ui.components.ShimmerCard
import com.solterex.crushkeyboard.ui.theme.Canvas
import com.solterex.crushkeyboard.ui.theme.Good
import com.solterex.crushkeyboard.ui.theme.GoodSoft
import com.solterex.crushkeyboard.ui.theme.InkHint
import com.solterex.crushkeyboard.ui.theme.InkSub
import com.solterex.crushkeyboard.ui.theme.Rose
import com.solterex.crushkeyboard.ui.theme.RoseDeep
import com.solterex.crushkeyboard.ui.theme.RoseSoft
import com.solterex.crushkeyboard.vm.MainViewModel
import kotlinx.coroutines.delay

/**
 * Each sample pairs a message with the stage value it sets on selectedStage when tapped.
 */
private val SAMPLES = listOf(
    "今天好累" to "暧昧",
    "在干嘛" to "暧昧",
    "我到家了" to "恋爱",
    "随便你吧" to "恋爱",
    "早点睡" to "朋友",
    "这周有空吗" to "暧昧"
)

@Composable
fun ReplyScreen(
    vm: MainViewModel,
    onPersonaClick: () -> Unit = {},
    onDismiss: () -> Unit = {},
    onAvatarClick: () -> Unit = {},
    onPersonaSwitch: () -> Unit = {},
) {
    // The initial value is read only once. The background section starts open only when a profile
    // was already entered, and later edits don't re-evaluate it.
    var expanded by remember { mutableStateOf(vm.replyProfile.isNotEmpty()) }
    val scroll = rememberScrollState()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val persona = vm.activePersona
    // The rhythm report is recomputed only when the active persona or its message count changes,
    // not on every recomposition.
    val report = remember(persona?.id, persona?.msgCount) {
        if (vm.activePersona != null) vm.rhythm() else null
    }

    // After a reply arrives, scroll so the result area sits just below the top of the viewport.
    var resultAnchor by remember { mutableStateOf(0) }
    var resultTick by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Keyed on both values, this adds one tick each time loading ends with a non-null result. A
    // new result object from regenerating counts as another arrival, while the loading phase
    // itself never ticks.
    LaunchedEffect(vm.replyLoading, vm.replyResult) {
        if (!vm.replyLoading && vm.replyResult != null) resultTick++
    }
    // Scrolling is keyed on the tick rather than on the result. Each arrival restarts this effect,
    // which cancels any scroll still running.
    LaunchedEffect(resultTick) {
        // The tick is 0 only on first composition, so opening the screen never triggers an
        // automatic scroll.
        if (resultTick == 0) return@LaunchedEffect
        // The anchor is read only after this pause, so it reflects the layout where the result
        // block has replaced the shimmer cards rather than the position left over from loading.
        delay(140)
        val target = resultAnchor
        // An anchor of 0 means the result box has not been positioned yet or already sits at the
        // very top, so no scroll happens.
        if (target > 0) {
            // Leave a 10dp margin above the result. For example, an anchor of 900px at density
            // 2.75 gives an offset of 27 after truncation, so the scroll target is 873px.
            val offset = with(density) { 10.dp.toPx() }.toInt()
            // If the anchor lies within the margin of the top, the target would go negative, so it
            // is clamped to 0.
            scroll.animateScrollTo((target - offset).coerceAtLeast(0))
        }
    }

    // imePadding on the outer column keeps the bottom action area above the keyboard. The
    // scrolling part takes the remaining height through weight(1f).
    Column(Modifier.fillMaxSize().imePadding()) {
        Column(Modifier.weight(1f).verticalScroll(scroll).padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(14.dp))
            PageHeader(
                "闪电回复", "把对方的话贴进来，三秒给你三种说法",
                trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        QuotaPill(
                            vm.entitlement.remaining, vm.entitlement.pro,
                        ) { vm.refreshEntitlement() }
                        Spacer(Modifier.width(8.dp))
                        Box(
                            Modifier.size(32.dp).clip(CircleShape).background(Canvas)
                                .clickable(onClick = onAvatarClick),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painterResource(R.drawable.ic_person), "我的",
                                Modifier.size(17.dp), tint = InkHint
                            )
                        }
                    }
                }
            )
            Spacer(Modifier.height(12.dp))
            PersonaStrip(
                persona?.name,
                persona?.stage,
                persona?.goal,
                persona?.msgCount ?: 0,
                onFirst = if (vm.activePersona != null) onPersonaSwitch else onPersonaClick,
                onSecond = onPersonaClick,
            )
            Spacer(Modifier.height(14.dp))
            // An UNKNOWN level hides the bar entirely, so no empty rhythm row is drawn for a
            // persona without enough data.
            if (report != null && report.level != Rhythm.Level.UNKNOWN) {
                RhythmBar(report)
                Spacer(Modifier.height(10.dp))
            }
            CrushCard(contentPadding = PaddingValues(15.dp)) {
                ReplyCardContent(vm, clipboard, context)
            }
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
                        // A sample fills both the input and the stage. Because the input is then
                        // no longer empty, this sample panel animates away.
                        items(SAMPLES) { (text, s) ->
                            SamplePill(text, s) {
                                vm.replyInput = text
                                vm.selectedStage = s
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("这是什么关系")
            Spacer(Modifier.height(9.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(vm.config.scenes) { s ->
                    SceneChip(s, vm.selectedScene == s) {
                        // Tapping the selected scene again clears it to an empty string, which
                        // stands for no scene chosen.
                        vm.selectedScene = if (vm.selectedScene == s) "" else s
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("想要什么语气")
            Spacer(Modifier.height(9.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(vm.config.styles) { s ->
                    StyleChip(s, vm.selectedStyle == s) {
                        // Same toggle rule as scenes: tapping the selected style again resets it
                        // to an empty string.
                        vm.selectedStyle = if (vm.selectedStyle == s) "" else s
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.clip(RoundedCornerShape(12.dp))
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 2.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.size(15.dp.value.dp).clip(CircleShape).background(RoseSoft),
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
                    CrushTextField(
                        value = vm.replyProfile,
                        onValueChange = { vm.replyProfile = it },
                        hint = "例如：认识两周，同事介绍，她话不多但会主动找我",
                        minHeight = 56,
                        lines = 3,
                        fontSize = 14,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))

            // Result area; its position is the scroll target once a reply arrives.
            Box(Modifier.onGloballyPositioned { resultAnchor = it.positionInParent().y.toInt() }) {
                Column {
                    // Branch order matters. While loading, the shimmer hides any old result and
                    // error, and an error is shown even when an earlier result still exists.
                    when {
                        vm.replyLoading -> Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            ShimmerCard(lines = 3)
                            ShimmerCard(lines = 2)
                            ShimmerCard(lines = 3)
                        }
                        vm.replyError.isNotEmpty() -> ErrorBar(vm.replyError, { vm.replyError = "" })
                        // This branch is reached only when replyResult is non-null, which the
                        // earlier conditions check.
                        vm.replyResult != null -> ResultBlock(
                            r = vm.replyResult!!,
                            polishVersions = vm.polishVersions,
                            polishLoading = vm.polishLoading,
                            onPolish = { text -> vm.polish(text) },
                            onRegenerate = { vm.generateReply() },
                            onCopy = { vm.markSent(it) },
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
                // The banner shows whenever sentHint is non-empty. Tapping "知道了" empties it, which
                // hides the banner.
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
                        Text(
                            "知道了", color = Good, fontSize = 11.5.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clip(RoundedCornerShape(7.dp))
                                .clickable { vm.sentHint = "" }
                                .padding(horizontal = 5.dp, vertical = 3.dp)
                        )
                    }
                }
                // The gap under the banner is added only while a hint exists, so the button does
                // not shift down when there is nothing above it.
                if (sentForVisibility) Spacer(Modifier.height(8.dp))
                // Once a result exists, the same generateReply call is relabelled as a refresh,
                // and the icon follows.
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

/**
 * Card body holding the two inputs. The message text is what enables the main button, and the
 * intent field is optional.
 */
@Composable
private fun ColumnScope.ReplyCardContent(
    model: MainViewModel,
    clipboard: ClipboardManager,
    context: Context
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "对方刚刚说", color = InkSub,
            fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
    }
    Spacer(Modifier.height(8.dp))
    CrushTextField(
        value = model.replyInput,
        onValueChange = { model.replyInput = it },
        hint = "把她的话贴进来，比如：你最近好忙呀",
        fontSize = 16,
        lines = 5,
        minHeight = 116,
    )
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "你的心情",
            color = InkSub, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    Spacer(Modifier.height(8.dp))
    CrushTextField(
        value = model.replyIntent,
        onValueChange = { model.replyIntent = it },
        hint = "想表达什么",
    )
}

// --- Persona strip -----------------------------------------------------------

@Composable
private fun PersonaStrip(
    name: String?,
    stage: String?,
    goal: String?,
    msgCount: Int,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
) {
    Card(shape = RoundedCornerShape(16.dp)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no persona, a placeholder row is shown whose only action is the first callback.
            if (name == null) {
                Box(
                    Modifier.size(26.dp).clip(CircleShape).background(RoseSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("续", color = Rose, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    "未选择人物卡片", color = InkSub, fontSize = 12.5.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                )
                Text(
                    "选择 / 新建",
                    color = Rose, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .background(RoseSoft).clickable(onClick = onFirst)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            } else {
                Box(
                    Modifier.size(26.dp).clip(CircleShape).background(RoseSoft),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        name.take(1), color = Rose, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    name, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                val tagBg = Rose.copy(alpha = .10f)
                // Tags are shown only when both stage and goal are present. A persona with just
                // one of them shows neither tag.
                if (stage != null && goal != null) {
                    SoftTag(stage, Rose, tagBg)
                    Spacer(Modifier.width(4.dp))
                    SoftTag(goal, RoseDeep, tagBg)
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    "切换",
                    color = Rose, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(10.dp))
                        .background(RoseSoft).clickable(onClick = onFirst)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}
