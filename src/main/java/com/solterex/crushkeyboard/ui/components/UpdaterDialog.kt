/*
 * Shows an update prompt for an ApkUpdate, and only when the update is marked available and its
 * versionCode is above the installed one. The confirm button asks ApkUpdater whether installs are
 * allowed. If they are, it starts the download and runs both callbacks. If not, it shows a toast,
 * opens the grant screen and leaves the dialog up. When update.force is true, outside taps, back
 * and the missing dismiss button leave the dialog open, so only a granted confirm closes it.
 */
package com.solterex.crushkeyboard.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solterex.crushkeyboard.data.ApkUpdate
import com.solterex.crushkeyboard.data.ApkUpdater
import com.solterex.crushkeyboard.ui.theme.Ink
import com.solterex.crushkeyboard.ui.theme.InkHint

/**
 * Modal shown when the update-check finds a newer APK. [onDownloadStarted] fires after the
 * download is kicked off.
 */
@Composable
fun UpdaterDialog(
    update: ApkUpdate,
    currentVersionCode: Int,
    onDismiss: () -> Unit,
    onDownloadStarted: () -> Unit = {},
) {
    val context = LocalContext.current
    // Equal codes count as not newer: with currentVersionCode 42, an update at 42 renders nothing
    // and one at 43 shows the dialog. The early return comes before any remember call, so the
    // callbacks are only built when the dialog shows.
    if (!update.available || update.versionCode <= currentVersionCode) return

    // Forced updates cannot be dismissed; ordinary ones dismiss on outside-tap or back.
    val onDismissRequest = remember(update, onDismiss) {
        { if (!update.force) onDismiss() }
    }
    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = {
            Text(
                text = "发现新版本 ${update.versionName}",
                color = Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                // Empty notes fall back to a fixed message, so the body is never blank.
                Text(
                    text = update.notes.ifEmpty { "修复了一些问题，体验更顺手。" },
                    color = Ink,
                    fontSize = 13.5.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "测试版直接从服务器上下载安装，不会走应用商店。",
                    color = InkHint,
                    fontSize = 11.5.sp,
                    lineHeight = 17.sp,
                )
            }
        },
        confirmButton = {
            val onConfirm = remember(context, update, onDownloadStarted, onDismiss) {
                {
                    if (ApkUpdater.canInstall(context)) {
                        ApkUpdater.startDownload(context, update)
                        onDownloadStarted()
                        // onDownloadStarted runs before onDismiss. This call does not check
                        // update.force, so a forced update also closes once its download starts.
                        onDismiss()
                    } else {
                        // No "install unknown apps" grant yet: explain and open the grant screen.
                        Toast.makeText(
                            context,
                            "请先允许安装未知应用，再点更新",
                            Toast.LENGTH_LONG,
                        ).show()
                        // This branch never calls onDismiss, so the dialog stays open and the user
                        // can tap update again after granting.
                        ApkUpdater.openInstallPermission(context)
                    }
                }
            }
            TextButton(onClick = onConfirm) { Text("更新") }
        },
        dismissButton = {
            // A forced update has no dismiss button.
            if (!update.force) TextButton(onClick = onDismiss) { Text("稍后") }
        },
    )
}
