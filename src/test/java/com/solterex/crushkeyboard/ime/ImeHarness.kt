package com.solterex.crushkeyboard.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ImeTracker
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.window.WindowTokenClient
import android.window.WindowTokenClientController
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethod
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The editor the keyboard types into (declared in src/test/AndroidManifest.xml). */
class EditorActivity : ComponentActivity() {
    lateinit var edit: EditText
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edit = EditText(this)
        setContentView(edit)
        edit.requestFocus()
    }
}

/** Lets the IME's window context attach without a window manager. */
@Implements(value = WindowTokenClientController::class, isInAndroidSdk = false)
class ShadowWindowTokenClientController {
    @Implementation fun attachToDisplayArea(client: WindowTokenClient, type: Int, displayId: Int, options: Bundle?) = true
    @Implementation fun attachToWindowToken(client: WindowTokenClient, token: IBinder) = true
}

/**
 * Plays the system's part for the real CrushImeService: initialises it with a token, binds the
 * editor's input connection, starts input and shows the keyboard window.
 */
class ImeHarness(val activity: EditorActivity) {
    val ime: CrushImeService = Robolectric.buildService(CrushImeService::class.java).create().get()
    private val im = ime.onCreateInputMethodInterface() as InputMethodService.InputMethodImpl
    val edit get() = activity.edit
    val text get() = edit.text.toString()

    init {
        im.initializeInternal(IInputMethod.InitParams().apply { token = Binder(); privilegedOperations = Ops() })
    }

    fun start(imeOptions: Int = EditorInfo.IME_ACTION_NONE, inputType: Int = InputType.TYPE_CLASS_TEXT): ImeHarness {
        edit.inputType = inputType
        edit.imeOptions = imeOptions
        val info = EditorInfo()
        val ic = edit.onCreateInputConnection(info)
        im.bindInput(InputBinding(ic, null, Process.myUid(), Process.myPid()))
        im.startInput(ic, info)
        im.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, Binder(), ImeTracker.Token.empty())
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    /** The editor's window with the keyboard's window drawn over its bottom, as a PNG. */
    fun screenshot(file: File) {
        val screen = activity.window.decorView
        val kb = ime.window.window!!.decorView
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        screen.draw(c)
        c.translate(0f, (screen.height - kb.height).toFloat())
        kb.draw(c)
        file.parentFile.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Completes every future the service hands the system, so none waits; a hide really hides. */
    private inner class Ops : IInputMethodPrivilegedOperations.Default() {
        private fun done(f: AndroidFuture<*>?) { @Suppress("UNCHECKED_CAST") (f as AndroidFuture<Any?>?)?.complete(null) }
        override fun hideMySoftInput(t: ImeTracker.Token?, flags: Int, reason: Int, f: AndroidFuture<*>?) {
            im.hideSoftInputWithToken(0, null, Binder(), t ?: ImeTracker.Token.empty()); done(f)
        }
        override fun showMySoftInput(t: ImeTracker.Token?, flags: Int, reason: Int, f: AndroidFuture<*>?) = done(f)
        override fun setInputMethod(id: String?, f: AndroidFuture<*>?) = done(f)
        override fun switchToPreviousInputMethod(f: AndroidFuture<*>?) = done(f)
        override fun switchToNextInputMethod(onlyCurrentIme: Boolean, f: AndroidFuture<*>?) = done(f)
        override fun shouldOfferSwitchingToNextInputMethod(f: AndroidFuture<*>?) = done(f)
    }
}

/** Taps one letter key per character of [letters]. */
fun ComposeTestRule.type(letters: String) = letters.forEach { onNodeWithTag("k_$it").performClick() }

/** Taps a named key: space, del, enter, lang, punct, ime. */
fun ComposeTestRule.key(name: String) = onNodeWithTag("k_$name").performClick()
