/*
 * Shows a searchable library of ready-made phrases from MainViewModel and copies a tapped phrase
 * to the clipboard. LibraryScreen keeps only local UI state: the search text and the id of the
 * last copied phrase. The items, scenes, loading and error flags and the current scene all come
 * from the view model. Scene chips call setScene, the query filters the loaded items locally, and
 * each row is drawn by PhraseRow, which passes its copied flag down to CopyBadge. A timed effect
 * clears the copied marker, so the row highlight and the badge go back to normal on their own.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.LocalIndication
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.Phrase
import com.solterex.crushkeyboard.ui.components.CrushTextField
import com.solterex.crushkeyboard.ui.components.EmptyState
import com.solterex.crushkeyboard.ui.components.ErrorBar
import com.solterex.crushkeyboard.ui.components.PageHeader
import com.solterex.crushkeyboard.ui.components.ShimmerCard
import com.solterex.crushkeyboard.ui.theme.good
import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.line
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.surface
import com.solterex.crushkeyboard.vm.MainViewModel

/**
 * 话术库：按场景切换、按关键词过滤，点一条复制到剪贴板。
 */
@Composable
fun LibraryScreen(vm: MainViewModel) {
    // The query is plain remembered state, so it is lost when the screen leaves composition.
    // Choosing a scene chip resets it to empty.
    var query by remember { mutableStateOf("") }
    // -1 means no row is marked as copied. Any positive id marks that row until the timed effect
    // below resets the value.
    var copiedId by remember { mutableStateOf(-1) }
    val clipboard = LocalClipboardManager.current

    // This runs once each time the screen enters composition. It loads only when nothing is loaded
    // and no load is running, so coming back to a filled screen does not fetch again.
    LaunchedEffect(Unit) {
        if (vm.libraryItems.isEmpty() && !vm.libraryLoading) vm.loadLibrary("")
    }

    // The empty string always comes first and stands for the "all" chip. Scenes reported by the
    // library are used when there are any. Otherwise the configured scenes fill the row.
    val sceneChips = remember(vm.libraryScenes, vm.config.scenes) {
        listOf("") + (if (vm.libraryScenes.isNotEmpty()) vm.libraryScenes else vm.config.scenes)
    }
    // 关键词同时匹配正文、触发语和场景，忽略大小写
    val filtered = remember(vm.libraryItems.toList(), query) {
        // The key is a fresh copy of the items, compared by list equality. The filter therefore
        // reruns whenever the loaded contents change, not just when the list object changes. A
        // blank query, such as only spaces, shows every item unfiltered.
        if (query.isBlank()) vm.libraryItems.toList()
        else vm.libraryItems.filter {
            it.text.contains(query, true) ||
                it.trigger.contains(query, true) ||
                it.scene.contains(query, true)
        }
    }

    // imePadding lifts the whole column above the soft keyboard, so results stay visible while the
    // search field has focus.
    Column(Modifier.fillMaxSize().imePadding()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(14.dp))
            PageHeader(
                title = "话术库",
                subtitle = if (vm.libraryTotal > 0) "共 ${vm.libraryTotal} 条，点一下直接复制"
                else "挑一句直接发，不用自己想",
            )
            Spacer(Modifier.height(14.dp))
            CrushTextField(
                value = query, onValueChange = { query = it },
                hint = "搜关键词，比如「晚安」「加班」「已读」",
                maxChars = 22,
                maxLines = 1,
                singleLine = true,
                fontSize = 14,
            )
            Spacer(Modifier.height(12.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected only when its string equals the view model's current scene.
                // The empty "all" chip is therefore highlighted when the current scene is empty.
                items(sceneChips) { s ->
                    val sel = vm.libraryScene == s
                    // Each chip remembers its own interaction source, which the clickable below
                    // uses together with the current indication.
                    val src = remember { MutableInteractionSource() }
                    // A 999.dp corner radius is larger than half the chip's height. Compose clamps
                    // it, so the chip is drawn as a full pill at any size.
                    Box(
                        Modifier.clip(RoundedCornerShape(999.dp))
                            .background(if (sel) rose else surface)
                            .border(1.dp, if (sel) rose else line, RoundedCornerShape(999.dp))
                            .clickable(src, LocalIndication.current,
                                role = Role.RadioButton,
                                onClickLabel = "切换到${if (s.isEmpty()) "全部" else s}场景",
                            ) { vm.loadLibrary(s); query = "" }
                            .padding(horizontal = 13.dp, vertical = 7.dp),
                    ) {
                        Text(
                            if (s.isEmpty()) "全部" else s,
                            color = if (sel) Color.White else ink,
                            fontSize = 12.5.sp,
                            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // weight(1f) gives this box all the height left under the header, search field and chips,
        // so the list scrolls only within that area.
        Box(Modifier.weight(1f)) {
            // The order of checks sets priority. Loading shows placeholders even when an error is
            // set, and an error hides both the empty state and the list.
            when {
                vm.libraryLoading -> {
                    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        repeat(4) { ShimmerCard(lines = 2) }
                    }
                }
                vm.libraryError.isNotEmpty() -> Box(Modifier.padding(horizontal = 16.dp)) {
                    // Dismissing reloads the current scene, which clears libraryError and shows the
                    // placeholders until the phrases or a new error come.
                    ErrorBar(vm.libraryError, onDismiss = { vm.loadLibrary(vm.libraryScene) })
                }
                filtered.isEmpty() -> EmptyState(
                    icon = painterResource(R.drawable.ic_book),
                    title = if (query.isBlank()) "这个场景还没有话术" else "没搜到「$query」",
                    desc = if (query.isBlank()) "换个场景看看，或者直接用闪电回复现生成" else "换个词试试，或者去闪电回复让它现场生成一句",
                )
                else -> {
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 14.dp),
                        verticalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        // Keying rows by phrase id ties each row's animation state to its phrase
                        // when filtering adds or removes rows around it.
                        items(filtered, key = { it.id }) { p ->
                            PhraseRow(
                                phrase = p,
                                copied = copiedId == p.id,
                                onClick = {
                                    clipboard.setText(AnnotatedString(p.text))
                                    copiedId = p.id
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // 复制标记显示一会儿后自动清除
    LaunchedEffect(copiedId) {
        // A new copiedId cancels the previous wait and starts a fresh 1200 ms timer. Tapping a
        // second row within that time keeps only the newer mark. Tapping the same row again does
        // not change the key, so the first timer keeps running.
        if (copiedId > 0) {
            delay(1200)
            copiedId = -1
        }
    }
}

@Composable
internal fun PhraseRow(phrase: Phrase, copied: Boolean, onClick: () -> Unit) {
    // Copying shrinks the row slightly, from scale 1 to 0.985. The medium-bouncy spring makes it
    // overshoot a little before settling.
    val scale by animateFloatAsState(
        targetValue = if (copied) 0.985f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
        label = "scale",
    )
    val shape = RoundedCornerShape(16.dp)
    Box(
        Modifier.fillMaxWidth().scale(scale)
            .clip(shape).background(surface)
            .border(if (copied) 1.5.dp else 1.dp, if (copied) good else line, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.clip(RoundedCornerShape(6.dp)).background(roseSoft)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                ) {
                    // A phrase with an empty scene gets the generic label instead, so the tag
                    // never renders blank.
                    Text(
                        text = phrase.scene.ifEmpty { "通用" },
                        color = rose, fontSize = 10.5.sp, fontWeight = FontWeight.Medium,
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    text = phrase.trigger, fontSize = 11.5.sp, color = inkHint, modifier = Modifier.weight(1f),
                )
                CopyBadge(copied = copied)
            }
            Spacer(Modifier.height(9.dp))
            Text(text = phrase.text, fontSize = 15.sp, color = ink, lineHeight = 24.sp)
            // The styles line and the spacer above it appear only when the phrase has at least one
            // style. Styles are joined with " · ", so ["a","b"] shows as "a · b".
            if (phrase.styles.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = phrase.styles.joinToString(" · "),
                    fontSize = 11.sp, color = inkHint,
                )
            }
        }
    }
}

// 复制角标：切换时淡入淡出
@Composable
private fun CopyBadge(copied: Boolean) {
    // AnimatedContent fades the old label out while the new one fades in, each time the copied
    // flag flips between false and true.
    AnimatedContent(
        targetState = copied,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "phraseCopy",
    ) { c ->
        Text(
            text = if (c) "已复制" else "复制",
            color = if (c) good else inkHint,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
