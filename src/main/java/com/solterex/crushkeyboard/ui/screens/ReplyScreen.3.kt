package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.R
import com.solterex.crushkeyboard.data.ReplyResult
import com.solterex.crushkeyboard.ui.components.CandidateCard
import com.solterex.crushkeyboard.ui.components.FollowUpCard
import com.solterex.crushkeyboard.ui.components.GhostButton
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.inkSub
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.ui.theme.roseDark
import com.solterex.crushkeyboard.ui.theme.roseSoft
import com.solterex.crushkeyboard.ui.theme.roseSofter

// 一份回复结果：策略与情绪头部、候选卡、跟进卡、润色按钮和润色结果。
@Composable
private fun ResultBlock(
    result: ReplyResult,
    polishList: List<String>,
    polishing: Boolean,
    onRefresh: (String) -> Unit,
    onVoice: () -> Unit,
    onCandidateClick: (String) -> Unit = {},
) {
    Column {
        // 策略 · AI 徽标：用一句中文说清这套答复「为什么这么切」，并标清是 AI 还是离线规则给出
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("切入策略 · ${result.strategy}", color = rose, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            // The weighted spacer pushes the badge to the right edge of the strategy row.
            Spacer(Modifier.weight(1f))
            Text(
                when {
                    // Any source other than "dify", including an empty one, is labelled as the
                    // offline fallback. herStyle is only checked for dify results.
                    result.source != "dify" -> "离线备用"
                    result.herStyle.isNotEmpty() -> "AI 生成 · 已照她的语感"
                    else -> "AI 生成"
                },
                color = inkHint, fontSize = 11.5.sp,
            )
        }
        // 她此刻情绪：把对话里读到的情绪显式给用户看见
        if (result.mood.isNotBlank()) {
            // This spacer sits inside the mood check, so a blank mood leaves no gap above the
            // candidates.
            Spacer(Modifier.height(9.dp))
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
                    // The weight lets the hint take the width left over and wrap there, so the
                    // label and mood keep their full width.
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
            CandidateCard(
                text = c.text, eqScore = c.eqScore, style = c.style, timing = c.timing, risk = c.risk,
                reaction = c.reaction,
                index = idx, onClick = onCandidateClick,
            )
            // Every card gets this gap, including the last, so the follow-up card sits 11 + 3 =
            // 14dp below it.
            Spacer(Modifier.height(11.dp))
        }

        Spacer(Modifier.height(3.dp))

        // 接得住的下一步：跟进话术三态（盼重聊 / 没回应 / 明确拒绝）+ 一句真诚边界
        FollowUpCard(
            positive = result.followupPositive, vague = result.followupVague,
            reject = result.followupReject, boundary = result.boundary,
        )

        Spacer(Modifier.height(13.dp))

        // 以第一条候选为底稿再润色一轮
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The click lambda is remembered against result and onRefresh, so a new result or
            // callback rebuilds it and it never polishes a stale candidate.
            GhostButton(
                if (polishing) "润色中…" else "换个说法再润色",
                remember(result, onRefresh) {
                    {
                        // Only the first candidate's text goes to onRefresh. With no candidates
                        // the tap does nothing, and the text is read when tapped, not when built.
                        result.candidates.firstOrNull()?.let { onRefresh(it.text) }
                    }
                },
                modifier = Modifier.weight(1f),
                leadingIcon = painterResource(R.drawable.ic_refresh),
            )
        }

        if (polishList.isNotEmpty()) {
            // The spacer sits inside the check, so an empty polish list adds no trailing gap.
            Spacer(Modifier.height(12.dp))
            PolishBlock(polishList)
        }
    }
}
