/*
 * Downloads an update APK on a worker thread into the app's external Downloads folder, checks its
 * size and optional MD5, and records a pending-install flag in shared preferences. It then opens
 * the system installer through a FileProvider content URI. startDownload drives the flow: download
 * writes the file, md5 verifies it, markPending sets the flag, and install is posted to the main
 * looper. hasPendingApk combines the file check with that flag so the install can be offered again
 * later, and markInstalled clears it. User messages go through toast, which posts to the main
 * thread so the worker can call it.
 */
package com.solterex.crushkeyboard.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Downloads an update APK, then hands it to the system installer.
 *
 * Download and install failures are reported to the user on screen.
 */
object ApkUpdater {

    private const val TAG = "CrushUpdater"
    private const val FILE_NAME = "crush-update.apk"
    private const val SP = "crush_update"
    private const val MIN_APK_BYTES = 100_000L   // anything smaller is not a real APK

    /**
     * install passes this to getUriForFile; for example, package com.x gives com.x.fileprovider.
     */
    fun authority(ctx: Context): String = ctx.packageName + ".fileprovider"

    /**
     * Before Android O no per-app grant exists, so this is true there; from O on it asks the
     * package manager.
     */
    fun canInstall(ctx: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            ctx.packageManager.canRequestPackageInstalls()

    /** Deep-link straight to this app's "Install unknown apps" switch. */
    fun openInstallPermission(ctx: Context) {
        // The per-app settings page exists only from Android O, so on older versions this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
                // application context.
                ctx.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (t: Throwable) {
                Log.w(TAG, "open permission page failed", t)
            }
        }
    }

    /**
     * download, hasPendingApk and install all use this single path, so each new download replaces
     * the previous file.
     */
    fun apkFile(ctx: Context) =
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FILE_NAME)

    /** A sane-sized downloaded APK is on disk and marked as awaiting install. */
    fun hasPendingApk(ctx: Context): Boolean = try {
        val f = apkFile(ctx)
        // The flag alone is not enough: a missing file, or one under 100,000 bytes, makes this
        // false even while pending_install is true.
        f.exists() && f.length() >= MIN_APK_BYTES &&
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getBoolean("pending_install", false)
    } catch (_: Throwable) { false }

    /**
     * apply writes asynchronously, and failures are ignored, which leaves the flag unchanged.
     */
    fun markPending(ctx: Context) {
        try {
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putBoolean("pending_install", true).apply()
        } catch (_: Throwable) {}
    }

    /**
     * Clears the flag that hasPendingApk reads; the APK file itself stays on disk.
     */
    fun markInstalled(ctx: Context) {
        try {
            ctx.getSharedPreferences(SP, Context.MODE_PRIVATE)
                .edit().putBoolean("pending_install", false).apply()
        } catch (_: Throwable) {}
    }

    /** Download on a background thread, then open the system installer. */
    fun startDownload(ctx: Context, update: ApkUpdate) {
        // A blank URL returns before any toast is shown or thread is started.
        if (update.url.isBlank()) return
        // The application context is kept so that the worker thread and posted callbacks do not
        // hold an Activity.
        val app = ctx.applicationContext
        Toast.makeText(app, "开始下载，完成后会自动提示安装", Toast.LENGTH_SHORT).show()
        Thread({
            val dest = apkFile(app)
            try {
                // The old file is removed first so a leftover from an earlier run cannot pass the
                // checks below.
                if (dest.exists()) dest.delete()
                dest.parentFile?.mkdirs()
                download(update.url, dest)
                // Size check: a 2 KB error page served with a 2xx status is 2,048 bytes, below
                // 100,000, so it is deleted.
                if (dest.length() < MIN_APK_BYTES) {
                    dest.delete()
                    toast(app, "下载失败：文件不完整，请重试")
                    return@Thread
                }
                // Optional checksum check, only when one is published.
                if (update.md5.isNotBlank()) {
                    // The comparison ignores case and trims the published value, so " ABC… " still
                    // matches the lowercase hex from md5.
                    val got = md5(dest)
                    if (!got.equals(update.md5.trim(), ignoreCase = true)) {
                        dest.delete()
                        Log.w(TAG, "md5 mismatch: $got != ${update.md5}")
                        toast(app, "下载的包校验不通过，请重试")
                        return@Thread
                    }
                }
                // Here the flag is set only after the size and checksum checks pass.
                markPending(app)
                // Auto-pop the system installer the moment the download is done.
                Handler(Looper.getMainLooper()).post { install(app, dest) }
            } catch (t: Throwable) {
                Log.w(TAG, "download failed", t)
                // Cleanup failures are ignored so the error toast below still shows.
                try { if (dest.exists()) dest.delete() } catch (_: Throwable) {}
                // An exception without a message falls back to a generic network hint.
                toast(app, "下载失败：${t.message ?: "请检查网络"}")
            }
        }, "crush-apk-download").start()
    }

    private fun download(url: String, dest: File) {
        // The timeouts are 15 s to connect and 60 s per read. HttpURLConnection follows redirects,
        // but not across protocols such as http to https.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 60000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent", "Crush-Updater")
        }
        try {
            // Reading responseCode sends the request; any non-2xx status, for example 404, becomes
            // an exception that startDownload catches.
            if (conn.responseCode !in 200..299) {
                throw Exception("HTTP ${conn.responseCode}")
            }
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
        } finally {
            // disconnect runs whether the copy succeeds or throws.
            conn.disconnect()
        }
    }

    /** Open the system installer for a downloaded package. */
    fun install(ctx: Context, apk: File = apkFile(ctx)) {
        try {
            // This is the same size floor as in startDownload, so a direct call from the UI also
            // refuses a truncated file.
            if (!apk.exists() || apk.length() < MIN_APK_BYTES) {
                toast(ctx, "安装包还没下好"); return
            }
            val uri = FileProvider.getUriForFile(ctx, authority(ctx), apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // A missing handler activity, or a file outside the provider's configured paths
            // (thrown by getUriForFile), ends in the catch below.
            ctx.startActivity(intent)
        } catch (t: Throwable) {
            Log.w(TAG, "install failed", t)
            toast(ctx, "安装没弹出来，回到 App 点「安装新版本」再试一次")
        }
    }

    private fun toast(ctx: Context, text: String) {
        // A Toast needs a Looper thread, so posting to the main looper lets worker threads call
        // this.
        Handler(Looper.getMainLooper()).post {
            try { Toast.makeText(ctx, text, Toast.LENGTH_LONG).show() } catch (_: Throwable) {}
        }
    }

    private fun md5(f: File): String {
        val md = MessageDigest.getInstance("MD5")
        f.inputStream().use { inp ->
            val buf = ByteArray(8192)
            var n: Int
            // The file is read in 8 KB chunks, so the whole APK is never held in memory.
            while (inp.read(buf).also { n = it } > 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, for example -1 gives "ff", giving a
        // 32-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
