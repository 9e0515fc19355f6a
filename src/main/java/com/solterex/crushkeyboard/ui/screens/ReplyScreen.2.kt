package com.solterex.crushkeyboard.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.ui.components.CrushTextField
import com.solterex.crushkeyboard.ui.components.FieldLabel
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.rose
import com.solterex.crushkeyboard.vm.MainViewModel

private fun writeFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readFlag(state: MutableState<Boolean>) = state.value

private fun readCount(state: MutableIntState) = state.intValue

@Composable
private fun ColumnScope.ReplyColumn(
    model: MainViewModel,
    manager: ClipboardManager,
    context: Context,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            FieldLabel("对方说了什么", required = true)
            // The weighted spacer pushes 贴上 and 清空 to the row's end edge.
            Spacer(Modifier.weight(1f))
            Text("贴上", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = rose, modifier = Modifier
                .clip(RoundedCornerShape(7.dp))
                .clickable {
                    // Paste the trimmed clipboard text, capped at 1000 characters
                    val buf = manager.getText()?.text?.trim() ?: ""
                    // A missing clipboard or one with no text falls back to "", so it shows the
                    // same toast as whitespace-only text.
                    if (buf.isBlank()) Toast.makeText(context, "剪贴板里没有文字", Toast.LENGTH_SHORT).show()
                    else {
                        // Trimming runs before the cap, so leading whitespace never uses up the
                        // 1000 characters.
                        model.replyInput = buf.take(1000)
                        // clearReply runs each time replyInput is replaced from code, both here
                        // and in 清空. Typing into the field below does not call it.
                        model.clearReply()
                    }
                }.padding(horizontal = 6.dp, vertical = 3.dp))
            // isNotEmpty, not isNotBlank, so 清空 still shows when the field holds only typed
            // spaces.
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
        // Edits set replyInput directly, without clearReply.
        CrushTextField(model.replyInput, { model.replyInput = it }, "例如：今天好累 / 在干嘛 / 我到家了", minHeight = 92.dp, maxLines = 6)
        Spacer(Modifier.height(9.dp))
        Text("可以直接粘贴整段聊天记录，越完整判得越准", color = inkHint, fontSize = 11.5.sp)
    }
}
