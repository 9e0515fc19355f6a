/*
 * Runs a Chinese/English soft keyboard as an Android input method service that hosts a Compose
 * screen, turns typed pinyin into ranked candidates, commits text to the focused field, and feeds
 * source text plus persona history into AI replies and voice input. All screen state lives in the
 * shared `ui` object: ImeScreen reads it and the action methods here write it. The companion's
 * `alive` reference lets settings code reach the running keyboard. onCreate attaches view-tree
 * owners, starts watching the clipboard, loads the dictionary on a background thread and reads the
 * active persona. onStartInputView resets per-field state whenever a field gains the keyboard.
 */
package com.solterex.crushkeyboard.ime

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.solterex.crushkeyboard.data.ApiClient
import com.solterex.crushkeyboard.data.getReply
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.PersonaStore
import com.solterex.crushkeyboard.data.ReplyResult
import com.solterex.crushkeyboard.data.Rhythm
import com.solterex.crushkeyboard.ui.ime.ImeScreen
import com.solterex.crushkeyboard.ui.ime.KbSize
import com.solterex.crushkeyboard.ui.ime.KbSizeStore
import com.solterex.crushkeyboard.ui.theme.CrushTheme

/**
 * 撩宝 IME：拼音/英文输入、AI 回复、人设切换、语音输入。
 */
class CrushImeService : InputMethodService() {

    companion object {
        @Volatile var alive: CrushImeService? = null
            private set
        /**
         * Saves first so the size persists even when no keyboard is running; a live instance then
         * saves again through setKbSize and updates its UI.
         */
        fun applyKbSize(ctx: Context, size: KbSize) {
            KbSizeStore.save(ctx, size)
            alive?.setKbSize(size)
        }
        /**
         * A failed preference write is swallowed and the live instance is still updated;
         * setSoundOn writes the same key again.
         */
        fun applySoundOn(ctx: Context, on: Boolean) {
            try {
                ctx.getSharedPreferences("crush", Context.MODE_PRIVATE).edit().putBoolean("kb_sound", on).apply()
            } catch (_: Exception) {}
            alive?.setSoundOn(on)
        }
    }

    /**
     * Shared state that ImeScreen renders; every UI-visible change in this class goes through it.
     */
    val ui = ImeUiState()
    /**
     * Created on first access.
     */
    val voice by lazy { VoiceInput(this) }

    /**
     * Supplies lifecycle, ViewModel store and saved-state registry to the Compose views, with its
     * onCreate/onDestroy tied to the service's.
     */
    private val owner = ImeOwner()
    private var inputView: View? = null
    /**
     * Wall-clock milliseconds of the last primary-clip change, 0 until the first change;
     * SourcePicker uses it to judge how fresh the clipboard is.
     */
    private var lastClipAt = 0L
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { lastClipAt = System.currentTimeMillis() }

    override fun onCreate() {
        super.onCreate()
        alive = this
        owner.onCreate()
        // ColorDrawable(0) is a fully transparent colour, so only the Compose content is drawn.
        window?.window?.setBackgroundDrawable(ColorDrawable(0))
        attachOwners()   // 尽早给 decorView 挂 owners
        watchClipboard()
        loadDictionary()
        refreshPersona()
    }

    /** 拼音词库异步加载；失败时给候选区一条可点重试的提示。 */
    fun loadDictionary() {
        // Returns when already loaded; otherwise clears the old error so the retry prompt
        // disappears while loading.
        if (ui.engineReady) return
        ui.engineError = ""
        Thread(
            {
                PinyinEngine.load(applicationContext)
                // These ui fields are written from the loader thread; the error text appears only
                // when the engine still reports not ready after load returns.
                ui.engineReady = PinyinEngine.ready
                if (!PinyinEngine.ready) {
                    ui.engineError = "拼音词库加载失败，点此重试（也可先用语音或英文）"
                }
            },
            "pinyin-loader",
        ).start()
    }

    override fun onDestroy() {
        if (alive === this) alive = null
        // Teardown order: voice, then clipboard listener, then owner lifecycle, all before
        // super.onDestroy.
        voice.release()
        try {
            (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).removePrimaryClipChangedListener(clipListener)
        } catch (_: Exception) {}
        owner.onDestroy()
        inputView = null
        super.onDestroy()
    }

    private fun attachOwners() {
        // decorView may not exist yet early on; `let` then skips, and onCreateInputView calls this
        // again.
        window?.window?.decorView?.let {
            it.setViewTreeLifecycleOwner(owner)
            it.setViewTreeViewModelStoreOwner(owner)
            it.setViewTreeSavedStateRegistryOwner(owner)
        }
    }

    override fun onCreateInputView(): View {
        attachOwners()
        // Owners are also set on the ComposeView itself so composition finds them before the view
        // is attached; passing `this` lets ImeScreen call the action methods.
        val view = ComposeView(this)
        view.setViewTreeLifecycleOwner(owner)
        view.setViewTreeViewModelStoreOwner(owner)
        view.setViewTreeSavedStateRegistryOwner(owner)
        view.setContent { CrushTheme { ImeScreen(this) } }
        inputView = view
        return view
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        ui.error = ""; ui.hint = ""
        // Ends any composition left over from the previous field before the flags are reset.
        finishComposing()
        ui.aiMode = false; ui.emojiOpen = false; ui.candPage = 0
        ui.englishMode = false
        ui.kbSize = KbSizeStore.load(this)
        // Sound defaults to on when the key is missing or the read fails.
        ui.soundOn = try {
            getSharedPreferences("crush", Context.MODE_PRIVATE).getBoolean("kb_sound", true)
        } catch (_: Exception) { true }
        refreshPersona()
        // 回车键标签按宿主 action 定
        ui.enterLabel = when (enterAction(info)) {
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_DONE -> "完成"
            EditorInfo.IME_ACTION_NEXT -> "下一项"
            else -> "换行"
        }
        getSharedPreferences("crush", Context.MODE_PRIVATE)
            .edit().putLong("ime_used_at", System.currentTimeMillis()).apply()
        // Changes on every start, restarting included.
        ui.inputEpoch++
    }

    override fun onFinishInput() {
        finishComposing()
        super.onFinishInput()
    }

    // ---- 拼音 ----

    /** 追加一个字母进拼音串，重算候选。没词库就直接当英文上屏。 */
    fun appendLetter(ch: Char) {
        // With English mode on or no dictionary, each letter is committed straight away and
        // nothing composes.
        if (ui.englishMode || !ui.engineReady) {
            currentInputConnection?.commitText(ch.toString(), 1)
            return
        }
        val next = ui.composing + ch
        // 拼音串最长 24 个字母，超出的不再收
        if (next.length > 24) return
        ui.composing = next
        // Candidates are recomputed from the whole string on each letter, and paging returns to
        // the first page.
        ui.pinyinCandidates = candidatesFor(next)
        ui.candPage = 0
        currentInputConnection?.setComposingText(ui.composing, 1)
    }

    /** 中↔英：切换前先把组字串收尾。 */
    fun toggleEnglish() {
        finishComposing()
        ui.englishMode = !ui.englishMode
    }

    /** 引擎召回候选再用个人词频重排——熟词、常选的排前面。 */
    private fun candidatesFor(input: String): List<PinyinEngine.Word> =
        PersonalDict.rerank(this, input, PinyinEngine.query(input, 24))

    /** 选中候选：上屏文字、把拼音串记进个人词频、清组字串、回第一页。 */
    fun pickCandidate(text: String, feedback: Boolean = true) {
        // Without a connection nothing changes and the composition is kept.
        val ic = currentInputConnection ?: return
        val input = ui.composing
        ic.commitText(text, 1)
        // Only a real pinyin-to-text choice is recorded, e.g. input "nihao" picked as "你好".
        if (input.isNotEmpty()) PersonalDict.record(this, input, text)
        ui.composing = ""
        ui.pinyinCandidates = emptyList()
        ui.candPage = 0
        if (feedback) tapFeedback()
    }

    /** 结清组字串：有首选就上屏首选，否则上屏原拼音。 */
    private fun settleComposing() {
        if (ui.composing.isEmpty()) return
        val first = ui.pinyinCandidates.firstOrNull()
        // Silent pick, so settling before commit or enter gives no extra tap feedback.
        if (first != null) pickCandidate(first.text, feedback = false)
        else commitComposingLiteral()
    }

    /** 上屏原始拼音串（没有候选时的兜底）。 */
    fun commitComposingLiteral() {
        val ic = currentInputConnection ?: return
        if (ui.composing.isEmpty()) return
        // Leaves candPage as it is, unlike pickCandidate.
        ic.commitText(ui.composing, 1)
        ui.composing = ""
        ui.pinyinCandidates = emptyList()
    }

    /** 把组字串交给输入框收尾（finishComposingText）并清空候选。 */
    fun finishComposing() {
        if (ui.composing.isNotEmpty()) {
            // finishComposingText keeps whatever raw pinyin is shown in the field as typed, unlike
            // settleComposing, which swaps in the first candidate.
            currentInputConnection?.finishComposingText()
            ui.composing = ""
            ui.pinyinCandidates = emptyList()
        }
    }

    /** 按键反馈：震一下 + 开了声音时放系统按键音。 */
    fun tapFeedback() {
        try {
            // Both haptic and sound failures are swallowed so a key press never fails on feedback.
            window?.window?.decorView?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (_: Exception) {}
        if (ui.soundOn) {
            try {
                (getSystemService(Context.AUDIO_SERVICE) as? AudioManager)
                    ?.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD)
            } catch (_: Exception) {}
        }
    }

    // ---- 输入动作 ----

    fun commit(text: String) {
        // Empty text returns before settling, so a pending composition stays untouched.
        if (text.isEmpty()) return
        settleComposing()   // 前面的拼音先结清
        currentInputConnection?.commitText(text, 1)
    }

    fun backspace() {
        if (ui.composing.isNotEmpty()) {
            // Example: "nih" becomes "ni" and candidates are requeried; when the last letter goes,
            // the composing region is set to "" and candidates cleared.
            val next = ui.composing.dropLast(1)
            ui.composing = next
            if (next.isEmpty()) {
                currentInputConnection?.setComposingText("", 1)
                ui.pinyinCandidates = emptyList()
            } else {
                currentInputConnection?.setComposingText(next, 1)
                ui.pinyinCandidates = candidatesFor(next)
                ui.candPage = 0
            }
            return
        }
        val ic = currentInputConnection ?: return
        // 有选区 → 只删这段
        val selected = ic.getSelectedText(0)
        // Committing "" over a selection deletes just that range.
        if (!selected.isNullOrEmpty()) { ic.commitText("", 1); return }
        // Removes one character before the cursor.
        ic.deleteSurroundingText(1, 0)
    }

    /** 空格：有组字串就上屏首选或原拼音（没有候选时），无组字串直接空格。 */
    fun space() {
        if (ui.composing.isNotEmpty()) {
            val first = ui.pinyinCandidates.firstOrNull()
            // Same choice as settleComposing, but with tap feedback.
            if (first != null) pickCandidate(first.text)
            else commitComposingLiteral()
        } else {
            currentInputConnection?.commitText(" ", 1)
        }
    }

    /** The field's editor action for enter; null when it has none or keeps it off enter (IME_FLAG_NO_ENTER_ACTION). */
    private fun enterAction(info: EditorInfo?) =
        info?.imeOptions?.takeIf { it and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0 }?.and(EditorInfo.IME_MASK_ACTION)

    /** 回车：宿主有 action 就执行 action，否则发回车键事件。 */
    fun enter() {
        settleComposing()   // 拼音没选的先结清
        val ic = currentInputConnection ?: return
        // A null result is treated as IME_ACTION_NONE so it takes the key-event branch.
        val action = enterAction(currentInputEditorInfo) ?: EditorInfo.IME_ACTION_NONE
        // With no editor action, or one the field keeps off enter (IME_FLAG_NO_ENTER_ACTION), a raw
        // enter down/up pair is sent, so multi-line fields get a newline.
        when (action) {
            EditorInfo.IME_ACTION_NONE,
            EditorInfo.IME_ACTION_UNSPECIFIED -> {
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
                ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
            }
            else -> ic.performEditorAction(action)
        }
    }

    /** 光标左右移动：能取到文本就直接移选区 1 格，取不到再发方向键。 */
    fun moveCursor(right: Boolean) {
        val ic = currentInputConnection ?: return
        try {
            val et = ic.getExtractedText(ExtractedTextRequest(), 0)
            val sel = et?.selectionStart ?: -1
            val len = et?.text?.length ?: 0
            if (sel >= 0) {
                // Offsets are relative to the extracted text; clamping to 0..len means a caret at
                // 0 moving left stays at 0.
                val next = (if (right) sel + 1 else sel - 1).coerceIn(0, len)
                // The selection collapses to a caret at the new spot; at either edge nothing
                // happens and no key event is sent.
                if (next != sel) ic.setSelection(et!!.startOffset + next, et.startOffset + next)
                return
            }
        } catch (_: Exception) { /* 取不到文本，走键码兜底 */ }
        // Arrow-key fallback runs when no selection is reported or the extracted text read throws.
        val code = if (right) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun hide() { requestHideSelf(0) }

    /** 弹出系统输入法选单。 */
    fun pickAnotherIme() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showInputMethodPicker()
    }

    /** 更新键盘尺寸档并写回存储。 */
    fun setKbSize(size: KbSize) {
        ui.kbSize = size
        // Callers that already saved, such as applyKbSize, save the same size twice.
        KbSizeStore.save(this, size)
    }

    fun setSoundOn(on: Boolean) {
        ui.soundOn = on
        try {
            getSharedPreferences("crush", Context.MODE_PRIVATE).edit().putBoolean("kb_sound", on).apply()
        } catch (_: Exception) {}
    }

    /** 输入框当前全文。 */
    fun currentFieldText(): String {
        val ic = currentInputConnection ?: return ""
        // Trimmed; empty when there is no connection or the editor returns no extracted text.
        return ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString()?.trim().orEmpty()
    }

    /** 读源文，返回（文本, 来源标签）。 */
    fun resolveSource(): Pair<String, String> {
        val pick = pickSource()
        return pick.text to pick.label
    }

    /**
     * 源文交给 SourcePicker 判；没有结果时兜底一条最近「她说」的聊天记录，标「聊天记录」。
     */
    private fun pickSource(): SourcePicker.Pick {
        // Clears pending pinyin first so the field text read below has no live composition.
        finishComposing()
        val pick = SourcePicker.pick(
            readClipboard(),
            currentFieldText(),
            System.currentTimeMillis(),
            lastClipAt,
        )
        if (pick.text.isNotEmpty()) return pick
        // Chat history is used only when SourcePicker found nothing; if that is empty too, the
        // original empty pick and its label are returned.
        val fallback = lastHerMessage()
        return if (fallback.isNotEmpty()) SourcePicker.Pick(fallback, SourcePicker.LABEL_HISTORY) else pick
    }

    /** 预览状态条：来源、源文前 24 字、是否像草稿。 */
    fun peekSource() {
        try {
            val pick = pickSource()
            ui.sourceLabel = pick.label
            // Newlines become spaces and only the first 24 characters are kept for the one-line
            // bar; a failure leaves the old preview in place.
            ui.sourcePreview = pick.text.replace("\n", " ").take(24)
            ui.sourceIsDraft = pick.looksDraft
        } catch (_: Exception) {}
    }

    private fun lastHerMessage(): String {
        return try {
            // Any exception, or no active persona, yields "", so callers treat it as no fallback.
            val p = PersonaStore.active(this) ?: return ""
            // Takes the last "her" entry in the list returned for a limit of 40.
            PersonaStore.messages(this, p.id, 40)
                .lastOrNull { it.role == "her" }?.text?.trim().orEmpty()
        } catch (_: Exception) { "" }
    }

    /** 读剪贴板首条文本。 */
    fun readClipboard(): String {
        return try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = cm.primaryClip ?: return ""
            if (clip.itemCount == 0) return ""
            // Only the first clip item is read, coerced to text and trimmed; a missing clip or
            // zero items gives "".
            clip.getItemAt(0).coerceToText(this)?.toString()?.trim().orEmpty()
        } catch (e: Exception) { "" }
    }

    /** 剪贴板一变就记下时间戳，供 SourcePicker 判新鲜。 */
    private fun watchClipboard() {
        try {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Registered from onCreate only and removed in onDestroy.
            cm.addPrimaryClipChangedListener(clipListener)
        } catch (_: Exception) {}
    }

    // ---- 人设 ----

    fun refreshPersona() {
        try {
            val p = PersonaStore.active(this)
            // With no active persona, name, goal and count are cleared and an empty Report is
            // analysed.
            ui.personaName = p?.name ?: ""
            ui.personaGoal = p?.goal ?: ""
            ui.personaCount = if (p != null) PersonaStore.count(this, p.id) else 0
            // 节奏按最近 200 条记录分析
            val report = if (p != null) Rhythm.analyze(PersonaStore.messages(this, p.id, 200)) else Rhythm.Report()
            ui.rhythmText = report.short()
            // UNKNOWN level shows no advice; an exception midway can leave some fields updated and
            // others stale.
            ui.rhythmAdvice = if (report.level == Rhythm.Level.UNKNOWN) "" else report.level.advice
        } catch (_: Exception) {}
    }

    /** 打开人设选单：只列出，供切换。 */
    fun openPersonaPicker() {
        ui.personaOptions = try {
            val all = PersonaStore.list(this)
            all.map { p ->
                // 同名人设拿 id 后四位区分
                val dup = all.count { it.name == p.name } > 1 && p.name.isNotBlank()
                val label = when {
                    !dup -> p.name.ifBlank { "未命名" }
                    else -> "${p.name}（${p.id.takeLast(4)}）"
                }
                p.id to label
            }
        } catch (_: Exception) { emptyList() }
        // The picker opens even when listing failed and the options are empty.
        ui.personaPickerOpen = true
    }

    fun activatePersona(id: String) {
        try {
            PersonaStore.setActive(this, id)
            refreshPersona()
        } catch (_: Exception) {}
        // 换人：清掉上一位的候选、情绪和源文
        ui.candidates = emptyList(); ui.strategy = ""; ui.mood = ""; ui.moodHint = ""; ui.error = ""
        ui.sourcePreview = ""; ui.sourceLabel = ""; ui.sourceIsDraft = false
        ui.personaPickerOpen = false
    }

    fun currentPersona(): Persona? = try { PersonaStore.active(this) } catch (_: Exception) { null }

    // ---- AI 回复 / 聊天记录 ----

    suspend fun reply(message: String, style: String, scene: String): ReplyResult {
        val p = currentPersona()
        // The eight messages returned for the active persona go along as context; with no persona
        // the list is empty.
        val recent = p?.let { PersonaStore.messages(this, it.id, 8) } ?: emptyList()
        return ApiClient.getReply(
            this, message, scene,
            if (style.isBlank() && p != null) p.style else style, "",
            p, recent,
        )
    }

    /** 记一条「她说」的消息（仅在来自剪贴板时）。 */
    fun logHer(text: String, fromClip: Boolean = true) {
        // Messages not from the clipboard are dropped; blank text is ignored, and a saved one
        // refreshes count and rhythm.
        if (!fromClip) return
        val p = currentPersona() ?: return
        if (text.isNotBlank()) try { PersonaStore.append(this, p.id, "her", text); refreshPersona() } catch (_: Exception) {}
    }

    fun logMe(text: String) {
        val p = currentPersona() ?: return
        if (text.isNotBlank()) try { PersonaStore.append(this, p.id, "me", text); refreshPersona() } catch (_: Exception) {}
    }

    // ---- 语音：走 VoiceInput，partial 流进状态条，final 识别完即上屏 ----

    fun startVoice() {
        // Clears the previous transcript and marks voice active before recognition starts.
        ui.voiceText = ""
        ui.voiceActive = true
        voice.start(object : VoiceInput.Callback {
            override fun onReady() { ui.voiceText = "" }
            override fun onPartial(text: String) { ui.voiceText = text }
            override fun onFinal(text: String) {
                ui.voiceActive = false
                ui.voiceText = ""
                // 识别结果直接上屏
                commit(text)
            }
            // On error the message is shown and AI mode is switched on.
            override fun onError(message: String) { ui.voiceActive = false; ui.voiceText = ""; ui.error = message; ui.aiMode = true }
        })
    }

    fun stopVoice() {
        // Marked inactive right away rather than waiting for a callback.
        ui.voiceActive = false
        voice.stop()
    }

    /**
     * The keyboard never switches to fullscreen extract mode.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false
}
