/*
 * Holds the fixed labels and titles that the coach screen's session menu, chat menu and dialogs
 * draw, each kept as a stored composable lambda so call sites reuse one instance. Nothing here
 * keeps state. Colors come from the theme's ink, inkHint and rose values.
 */
package com.solterex.crushkeyboard.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.solterex.crushkeyboard.ui.theme.ink
import com.solterex.crushkeyboard.ui.theme.inkHint
import com.solterex.crushkeyboard.ui.theme.rose

// Shared, state-free composable lambdas used by the coach screen's menus and dialogs.
object CoachScreenTexts {

    /**
     * Menu labels set no color, so they take the default Material3 Text color from the surrounding
     * content.
     */
    internal val sessionMenuRename: @Composable () -> Unit = @Composable {
        Text("改名")
    }

    internal val sessionMenuDelete: @Composable () -> Unit = @Composable {
        Text("删除这个会话")
    }

    internal val sessionMenuProfile: @Composable () -> Unit = @Composable {
        Text("她的资料")
    }

    internal val chatMenuRename: @Composable () -> Unit = @Composable {
        Text("改名")
    }

    internal val chatMenuClear: @Composable () -> Unit = @Composable {
        Text("清空对话")
    }

    internal val chatMenuDelete: @Composable () -> Unit = @Composable {
        Text("删除这个会话")
    }

    /**
     * The RowScope receiver matches the content parameter type of Material3 buttons such as
     * TextButton, so this fits a dialog button slot.
     */
    internal val createDialogCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消", color = inkHint)
    }

    /**
     * Both dialog titles use 16.sp bold ink, so a style change must be made in each one.
     */
    internal val createDialogTitle: @Composable () -> Unit = @Composable {
        Text("新建一个会话", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    internal val renameDialogCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消", color = inkHint)
    }

    internal val renameDialogTitle: @Composable () -> Unit = @Composable {
        Text("改名", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Save is the only label drawn in rose at SemiBold, which sets it apart from the inkHint
     * cancel labels.
     */
    internal val profileDialogSave: @Composable RowScope.() -> Unit = @Composable {
        Text("保存", color = rose, fontWeight = FontWeight.SemiBold)
    }

    internal val profileDialogCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消", color = inkHint)
    }

    internal val deleteDialogCancel: @Composable RowScope.() -> Unit = @Composable {
        Text("取消", color = inkHint)
    }
}
