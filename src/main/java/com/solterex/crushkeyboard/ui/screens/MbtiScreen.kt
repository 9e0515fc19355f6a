/*
 * Runs the eight-question two-choice test and shows its result. The view model holds the answers
 * (an entry below 0 means unanswered), the answered count, the loading flag, the error text and
 * the result. This screen holds only idx, the question on show. Tapping an option records it with
 * answerMbti and launches mbtiIdxPulse to move on. Once idx passes the last question, a submit
 * button calls submitMbti. It is enabled only when all eight are answered. When mbtiResult becomes
 * non-null, the result card replaces the whole quiz, and either reset button clears the answers
 * and puts idx back to 0.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.components.*
import com.solterex.crushkeyboard.ui.theme.*
import com.solterex.crushkeyboard.vm.MainViewModel
import kotlinx.coroutines.launch

// In submitMbti's order: E/I, E/I, S/N, S/N, T/F, T/F, J/P, J/P; option a is the first pole.
private val QUESTIONS = listOf(
    Question("周末空出一整天，你更想？", "约朋友出去热闹一下", "一个人在家充电"),
    Question("和刚认识的她聊天，你通常？", "主动找话题，越聊越起劲", "先听她说，熟了才放开"),
    Question("约会前你更在意？", "去哪、几点、吃什么都定好", "聊得来的感觉和氛围"),
    Question("她说起一部电影，你更想聊？", "剧情和细节", "它让你想到的东西"),
    Question("她跟你抱怨工作，你第一反应？", "帮她分析怎么解决", "先陪她把情绪说完"),
    Question("吵架之后你更在意？", "把道理讲清楚", "两个人的感受先和好"),
    Question("一段关系里你更喜欢？", "节奏清楚，心里有数", "顺其自然，走着看"),
    Question("临时被约出去，你？", "有点打乱计划，不太舒服", "挺好，说走就走"),
)

@Composable
fun MbtiScreen(vm: MainViewModel) {
    // The question shown; starts at the first unanswered one (8 = all answered).
    val idx = remember { mutableStateOf(vm.mbtiAnswers.indexOfFirst { it < 0 }.let { if (it < 0) QUESTIONS.size else it }) }
    val scope = rememberCoroutineScope()
    // This is read on every composition, so a result arriving from the view model switches the
    // page from quiz to result card.
    val result = vm.mbtiResult

    Column(Modifier.fillMaxSize().background(canvas).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(14.dp))
        PageHeader("社交人格测试", "8 道二选一，测出你的聊天风格，再告诉你怎么扬长避短。")
        Spacer(Modifier.height(16.dp))

        if (result != null) {
            CrushCard {
                SectionLabel("你的类型")
                Spacer(Modifier.height(8.dp))
                Text(result.type, color = rose, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(result.advice, color = ink, fontSize = 14.sp, lineHeight = 22.sp)
            }
            Spacer(Modifier.height(14.dp))
            // idx is local state seeded only on first composition, so it must be set back to 0
            // here alongside resetMbti, or the page would reopen past the last question.
            GhostButton("重新测一次", { vm.resetMbti(); idx.value = 0 })
        } else {
            val answered = vm.mbtiAnsweredCount
            Text("已答 $answered / ${QUESTIONS.size}", color = inkSub, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(line)) {
                // The fraction is the width of the filled bar. With 3 answered it is 3 / 8f =
                // 0.375; toFloat keeps integer division from rounding every partial value down to
                // 0.
                Box(Modifier.fillMaxWidth(answered / QUESTIONS.size.toFloat()).height(6.dp).clip(RoundedCornerShape(3.dp)).background(rose))
            }
            Spacer(Modifier.height(16.dp))
            val i = idx.value
            // i equals QUESTIONS.size once every question has been passed, which selects the
            // submit branch below.
            if (i < QUESTIONS.size) {
                val q = QUESTIONS[i]
                CrushCard {
                    Text("第 ${i + 1} 题", color = inkHint, fontSize = 12.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(q.text, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
                    Spacer(Modifier.height(14.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // choice is 0 for option a and 1 for option b, the same values mbtiAnswers
                        // stores. getOrNull gives null, and so "not picked", if the list is
                        // shorter than i + 1.
                        listOf(q.a, q.b).forEachIndexed { choice, label ->
                            val picked = vm.mbtiAnswers.getOrNull(i) == choice
                            Text(
                                label, color = if (picked) roseDark else ink, fontSize = 14.5.sp,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(if (picked) roseSoft else canvas)
                                    .border(1.dp, if (picked) rose else line, RoundedCornerShape(12.dp))
                                    .clickable {
                                        // Passes the question index and the option index. The
                                        // click does not change idx itself; moving on is left to
                                        // the launched coroutine.
                                        vm.answerMbti(i, choice)
                                        // A short pause shows the pick, then the next question.
                                        scope.launch { mbtiIdxPulse(i, idx) }
                                    }
                                    .padding(horizontal = 14.dp, vertical = 13.dp),
                            )
                        }
                    }
                }
            } else {
                // answered can fall short of QUESTIONS.size here, so the enabled check is still
                // needed. loading reflects vm.mbtiLoading while the request runs.
                PrimaryButton("看我的结果", { vm.submitMbti() }, enabled = answered == QUESTIONS.size, loading = vm.mbtiLoading)
                Spacer(Modifier.height(10.dp))
                GhostButton("重新作答", { vm.resetMbti(); idx.value = 0 })
            }
            Spacer(Modifier.height(12.dp))
            // Dismissing the error sets it to the empty string, which is the value this screen
            // writes for "no error".
            ErrorBar(vm.mbtiError) { vm.mbtiError = "" }
        }
        Spacer(Modifier.height(26.dp))
    }
}
