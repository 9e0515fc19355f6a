/*
 * Edits the user's own profile and shows the analysis of it, with a feedback box below. The form
 * works on a local copy of vm.myProfile. The hobbies, strengths and limits lists are kept as plain
 * text and split back into lists on every composition into built, and built is what both save and
 * analyse send. Any edit clears the saved flag, which drives the save button's label. Analysing
 * saves built first, then asks the view model to analyse. vm.myAdvice is shown through AdviceCard,
 * and the form rows come from MeField and Choice.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.MeAdvice
import com.solterex.crushkeyboard.data.MyProfile
import com.solterex.crushkeyboard.data.MyProfileStore
import com.solterex.crushkeyboard.ui.components.*
import com.solterex.crushkeyboard.ui.theme.*
import com.solterex.crushkeyboard.vm.MainViewModel

// ───────────── 我的人设 ─────────────

private fun splitList(s: String) = s.split('、', ',', '，').map { it.trim() }.filter { it.isNotEmpty() }

@Composable
fun MeScreen(vm: MainViewModel) {
    // The form edits a copy; the three lists are typed as 「、」-separated text.
    var form by remember { mutableStateOf(vm.myProfile) }
    // splitList accepts 、, an ASCII comma or a full-width comma, trims each piece and drops empty
    // ones. For example, "跑步, 做饭，、看展" splits into "跑步", " 做饭", "", "看展" and ends as three items.
    var hobbies by remember { mutableStateOf(vm.myProfile.hobbies.joinToString("、")) }
    var strengths by remember { mutableStateOf(vm.myProfile.strengths.joinToString("、")) }
    var limits by remember { mutableStateOf(vm.myProfile.limits.joinToString("、")) }
    var saved by remember { mutableStateOf(false) }
    // Because built is recomputed on each composition, filledCount, ready and the value saved all
    // reflect the current unsaved text.
    val built: MyProfile = form.copy(hobbies = splitList(hobbies), strengths = splitList(strengths), limits = splitList(limits))
    // Every form field goes through edit, so any change turns the "已保存" label back into "保存".
    fun edit(p: MyProfile) { form = p; saved = false }

    Column(Modifier.fillMaxSize().background(canvas).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(14.dp))
        PageHeader("我的人设", "你是谁、在找什么。填得越实，回复和开场越像你本人。") {
            // The denominator 11 is fixed text; only the numerator comes from the profile.
            Badge("已填 ${built.filledCount}/11", roseSoft, roseDark)
        }
        Spacer(Modifier.height(16.dp))

        CrushCard {
            SectionLabel("基本资料")
            Spacer(Modifier.height(10.dp))
            MeField("昵称", form.nickname, "阿川") { edit(form.copy(nickname = it)) }
            // A stored value that matches none of the options leaves every chip unhighlighted
            // until one is tapped.
            Choice("性别", listOf("男", "女"), form.gender) { edit(form.copy(gender = it)) }
            // Only digits are kept and at most two of them. Typing "2a8x9" stores "28".
            MeField("年龄", form.age, "28") { edit(form.copy(age = it.filter { c -> c.isDigit() }.take(2))) }
            MeField("城市", form.city, "杭州") { edit(form.copy(city = it)) }
            MeField("家乡", form.hometown, "绍兴") { edit(form.copy(hometown = it)) }
            MeField("身高", form.height, "178") { edit(form.copy(height = it)) }
            MeField("学历", form.education, "硕士") { edit(form.copy(education = it)) }
            MeField("学校", form.school, "浙江大学") { edit(form.copy(school = it)) }
            MeField("职业", form.job, "算法工程师") { edit(form.copy(job = it)) }
            MeField("收入", form.income, "可不填") { edit(form.copy(income = it)) }
            Choice("婚姻状况", MyProfileStore.MARITAL, form.marital) { edit(form.copy(marital = it)) }
        }
        Spacer(Modifier.height(12.dp))
        CrushCard {
            SectionLabel("主页内容", hint = "平台上别人看到的那些")
            Spacer(Modifier.height(10.dp))
            MeField("标题", form.headline, "一句话介绍自己") { edit(form.copy(headline = it)) }
            // Passing false makes the field multi-line, shown with at least three lines.
            MeField("自我介绍", form.bio, "把主页上的自我介绍原样贴进来", false) { edit(form.copy(bio = it)) }
            MeField("照片说明", form.photoNote, "比如：一张旅行照、一张工作照") { edit(form.copy(photoNote = it)) }
            MeField("补充介绍", form.introExt, "主页之外还想让她知道的", false) { edit(form.copy(introExt = it)) }
        }
        Spacer(Modifier.height(12.dp))
        CrushCard {
            SectionLabel("我在找什么")
            Spacer(Modifier.height(10.dp))
            Choice("目标", MyProfileStore.TARGETS, form.target) { edit(form.copy(target = it)) }
            Choice("在哪认识", MyProfileStore.SCENES, form.scene) { edit(form.copy(scene = it)) }
            Choice("聊天风格", MyProfileStore.STYLES, form.style) { edit(form.copy(style = it)) }
            Choice("回复节奏", MyProfileStore.REPLY_PACES, form.replyPace) { edit(form.copy(replyPace = it)) }
        }
        Spacer(Modifier.height(12.dp))
        CrushCard {
            SectionLabel("兴趣和底线", hint = "用顿号分隔")
            Spacer(Modifier.height(10.dp))
            // These three fields change only their own text state, not form; their values join the
            // profile only through built.
            MeField("兴趣", hobbies, "跑步、做饭、看展") { hobbies = it; saved = false }
            MeField("优点", strengths, "靠谱、会做饭") { strengths = it; saved = false }
            MeField("短板", limits, "不太会找话题") { limits = it; saved = false }
            MeField("不能接受", form.dealbreakers, "抽烟、异地") { edit(form.copy(dealbreakers = it)) }
            FieldLabel("我的实际情况")
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each chip flips its own Boolean in the form copy.
                PillChip("工作忙", form.busy) { edit(form.copy(busy = !form.busy)) }
                PillChip("不常在线", form.rarelyOnline) { edit(form.copy(rarelyOnline = !form.rarelyOnline)) }
                PillChip("线下见面谨慎", form.offlineCautious) { edit(form.copy(offlineCautious = !form.offlineCautious)) }
            }
        }
        Spacer(Modifier.height(16.dp))
        // The label turns to "已保存" after a save and back to "保存" on the next edit.
        PrimaryButton(if (saved) "已保存" else "保存", { vm.saveMyProfile(built); saved = true })
        Spacer(Modifier.height(10.dp))
        // Analysis reads the saved profile, so the form is saved first.
        PrimaryButton(
            if (vm.myAdvice == null) "分析我的人设" else "重新分析", { vm.saveMyProfile(built); saved = true; vm.analyzeMyProfile() },
            enabled = built.ready, loading = vm.meLoading, icon = painterResource(R.drawable.ic_scan),
        )
        // This hint shows whenever built is not ready, which is also when the analyse button is
        // disabled.
        if (!built.ready) { Spacer(Modifier.height(8.dp)); HintBar("自我介绍、职业、学历、标题任填一项，或写上兴趣，才能分析") }
        Spacer(Modifier.height(10.dp))
        ErrorBar(vm.meError) { vm.meError = "" }
        vm.myAdvice?.let { Spacer(Modifier.height(6.dp)); AdviceCard(it) }

        Spacer(Modifier.height(16.dp))
        // These states sit inside the Column but are still remembered by their position in the
        // composition, so they keep their values across recompositions.
        var fb by remember { mutableStateOf("") }
        var sent by remember { mutableStateOf(false) }
        CrushCard {
            SectionLabel("意见反馈")
            Spacer(Modifier.height(8.dp))
            CrushTextField(fb, { fb = it; sent = false }, "哪里不好用、想要什么，直接说", minLines = 3, fontSize = 13)
            Spacer(Modifier.height(8.dp))
            Row {
                // Blank text is ignored. Otherwise the trimmed text goes out under the kind
                // "feedback", the box is cleared and the thank-you note appears until the next
                // keystroke resets sent.
                GhostButton("发送反馈", { if (fb.isNotBlank()) { vm.sendFeedback("feedback", fb.trim()); fb = ""; sent = true } })
                if (sent) { Spacer(Modifier.width(10.dp)); Text("已发送，谢谢", color = good, fontSize = 12.sp, modifier = Modifier.padding(top = 11.dp)) }
            }
        }
        Spacer(Modifier.height(26.dp))
    }
}

/**
 * Shows the analysis result. Each section is skipped when its data is empty or blank, and the
 * rewrite and photo sections are drawn only when at least one of their fields has content.
 */
@Composable
private fun AdviceCard(a: MeAdvice) {
    CrushCard {
        SectionLabel("我的定位", hint = a.archetype)
        Spacer(Modifier.height(6.dp))
        Text(a.positioning, color = ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
        Lines("优势", a.strengths, good)
        Lines("短板", a.gaps, warn)
        Lines("风险", a.risks, danger)
        if (a.headline.isNotBlank() || a.bio.isNotBlank()) {
            Spacer(Modifier.height(12.dp)); HairLine(); Spacer(Modifier.height(12.dp))
            SectionLabel("改写建议")
            Rewrite("标题", a.headline, a.headlineWhy)
            Rewrite("自我介绍", a.bio, a.bioWhy)
        }
        if (a.photoVerdict.isNotBlank() || a.photoFix.isNotEmpty()) {
            Spacer(Modifier.height(12.dp)); HairLine(); Spacer(Modifier.height(12.dp))
            SectionLabel("照片", hint = a.photoVerdict)
            // An empty title makes Lines draw only the bullet lines, with no heading.
            Lines("", a.photoFix, rose)
        }
        Lines("建议", a.tips, cool)
        if (a.targetFit.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            HintBar(a.targetFit)
        }
    }
}

@Composable
private fun ColumnScope.Lines(title: String, lines: List<String>, accent: androidx.compose.ui.graphics.Color) {
    // An empty list draws nothing, not even the spacer, so absent sections leave no gap.
    if (lines.isEmpty()) return
    Spacer(Modifier.height(10.dp))
    if (title.isNotEmpty()) { Text(title, color = accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(4.dp)) }
    lines.forEach { Text("· $it", color = inkSub, fontSize = 13.sp, lineHeight = 20.sp) }
}

@Composable
private fun Rewrite(title: String, text: String, why: String) {
    // A blank rewrite hides its reason as well, even when the reason has text.
    if (text.isBlank()) return
    Spacer(Modifier.height(8.dp))
    Text(title, color = inkHint, fontSize = 11.5.sp)
    Text(text, color = ink, fontSize = 14.sp, lineHeight = 21.sp)
    if (why.isNotBlank()) Text(why, color = inkHint, fontSize = 11.5.sp, lineHeight = 17.sp)
}

@Composable
private fun MeField(label: String, value: String, hint: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    FieldLabel(label)
    Spacer(Modifier.height(5.dp))
    // A multi-line field is shown with at least three lines; a single-line field with one.
    CrushTextField(value, onChange, hint, singleLine = singleLine, minLines = if (singleLine) 1 else 3, fontSize = 14)
    Spacer(Modifier.height(10.dp))
}

@Composable
private fun Choice(label: String, options: List<String>, selected: String, onSelect: (String) -> Unit) {
    FieldLabel(label)
    Spacer(Modifier.height(6.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Options are laid out three per row, so five options make a row of 3 and a row of 2.
        options.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { PillChip(it, it == selected) { onSelect(it) } }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
}
