/*
 * Holds the Compose state for every screen: reply helper, behavior reading, phrase library,
 * personality quiz, personas, my profile, openers and coach sessions. It drives ApiClient calls in
 * viewModelScope and local storage through PersonaStore, CoachStore and MyProfileStore. Most
 * network actions share one pattern: check a loading flag, clear the error, launch, then store the
 * result or the exception message, reset the flag in finally, and on success call
 * refreshEntitlement. Any change to stored personas is followed by reloadPersonas, so the list and
 * activePersona stay in step with the store. The persona loop runs in three steps: generateReply
 * logs her line, markSent logs mine, and maybeSummarize fires on message-count multiples.
 */
package com.solterex.crushkeyboard.vm

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solterex.crushkeyboard.data.AnalyzeResult
import com.solterex.crushkeyboard.data.ApiClient
import com.solterex.crushkeyboard.data.ChatMsg
import com.solterex.crushkeyboard.data.CoachMsg
import com.solterex.crushkeyboard.data.CoachSession
import com.solterex.crushkeyboard.data.CoachStore
import com.solterex.crushkeyboard.data.Entitlement
import com.solterex.crushkeyboard.data.MbtiResult
import com.solterex.crushkeyboard.data.MeAdvice
import com.solterex.crushkeyboard.data.MyProfile
import com.solterex.crushkeyboard.data.MyProfileStore
import com.solterex.crushkeyboard.data.NextMove
import com.solterex.crushkeyboard.data.OpenerResult
import com.solterex.crushkeyboard.data.Persona
import com.solterex.crushkeyboard.data.PersonaStore
import com.solterex.crushkeyboard.data.Phrase
import com.solterex.crushkeyboard.data.RemoteConfig
import com.solterex.crushkeyboard.data.ReplyResult
import com.solterex.crushkeyboard.data.Rhythm
import com.solterex.crushkeyboard.data.analyze
import com.solterex.crushkeyboard.data.analyzeHer
import com.solterex.crushkeyboard.data.coachChat
import com.solterex.crushkeyboard.data.coachMeta
import com.solterex.crushkeyboard.data.feedback
import com.solterex.crushkeyboard.data.fetchConfig
import com.solterex.crushkeyboard.data.getEntitlement
import com.solterex.crushkeyboard.data.getMbti
import com.solterex.crushkeyboard.data.getOpeners
import com.solterex.crushkeyboard.data.getPhrases
import com.solterex.crushkeyboard.data.getReply
import com.solterex.crushkeyboard.data.meAdvise
import com.solterex.crushkeyboard.data.nextMove
import com.solterex.crushkeyboard.data.polish
import com.solterex.crushkeyboard.data.pushMyProfile
import com.solterex.crushkeyboard.data.summarize
import kotlinx.coroutines.launch

/**
 * Holds shared UI state across screens.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Replaced only by bootstrap. Unlike entitlement, this fetch has no fallback to the default.
     */
    var config by mutableStateOf(RemoteConfig())
        private set
    var entitlement by mutableStateOf(Entitlement())
        private set

    // ---- 回复助手状态 ----
    var replyInput by mutableStateOf("")
    var replyScene by mutableStateOf("暧昧")
    /**
     * When this is blank and a persona is active, generateReply sends the persona's own style
     * instead.
     */
    var replyStyle by mutableStateOf("温柔")
    var replyProfile by mutableStateOf("")
    var replyLoading by mutableStateOf(false)
        private set
    /**
     * Cleared when generateReply starts. Its old candidates are passed to the next request as the
     * texts to avoid.
     */
    var replyResult by mutableStateOf<ReplyResult?>(null)
        private set
    var replyError by mutableStateOf("")
    /**
     * Emptied on every new generateReply and on clearReply, so versions never outlive the reply
     * they polished.
     */
    var polishVersions by mutableStateOf<List<String>>(emptyList())
        private set
    var polishLoading by mutableStateOf(false)
        private set

    // ---- 行为判读状态 ----
    var analyzeInput by mutableStateOf("")
    var analyzeLoading by mutableStateOf(false)
        private set
    var analyzeResult by mutableStateOf<AnalyzeResult?>(null)
        private set
    var analyzeError by mutableStateOf("")

    // ---- 语料库状态 ----
    var libraryScene by mutableStateOf("")
        private set
    var libraryLoading by mutableStateOf(false)
        private set
    /**
     * Replaced only by a response whose scene still matches libraryScene.
     */
    val libraryItems = mutableStateListOf<Phrase>()
    var libraryTotal by mutableStateOf(0)
        private set
    /**
     * Kept from the previous response when a new response brings an empty scene list.
     */
    var libraryScenes by mutableStateOf<List<String>>(emptyList())
        private set
    var libraryError by mutableStateOf("")

    // ---- 社交人格测试状态 ----
    val mbtiAnswers = mutableStateListOf<Int>()
    var mbtiLoading by mutableStateOf(false)
        private set
    var mbtiResult by mutableStateOf<MbtiResult?>(null)
        private set
    var mbtiError by mutableStateOf("")

    // ---- 聊天人格状态（本地档案 + 基于人格的回复） ----
    val personas = mutableStateListOf<Persona>()
    /**
     * Resolved by reloadPersonas from the stored active id, falling back to the first persona, or
     * null when none exist.
     */
    var activePersona by mutableStateOf<Persona?>(null)
        private set
    /**
     * Filled by loadMessages with at most 300 messages of one persona.
     */
    var personaMessages = mutableStateListOf<ChatMsg>()
        private set
    var personaError by mutableStateOf("")
    /**
     * Guards maybeSummarize so only one summary request runs at a time.
     */
    var summarizing by mutableStateOf(false)
        private set

    // ---- 我（我的档案 + 我的画像）状态 ----
    var myProfile by mutableStateOf(MyProfile())
        private set
    var myAdvice by mutableStateOf<MeAdvice?>(null)
        private set
    var meLoading by mutableStateOf(false)
        private set
    var meError by mutableStateOf("")

    // ---- 深挖（撩她开场）状态：用一份「她」的资料出开场建议 ----
    var openerHerName by mutableStateOf("")
    var openerHerAge by mutableStateOf("")
    var openerHerJob by mutableStateOf("")
    var openerHerCity by mutableStateOf("")
    var openerHerTags by mutableStateOf("")   // 顿号/逗号/空格分隔的标签
    var openerHerBio by mutableStateOf("")   // 简介/资料原文
    var openerIntent by mutableStateOf("")
    var openerLoading by mutableStateOf(false)
        private set
    var openerResult by mutableStateOf<OpenerResult?>(null)
        private set
    var openerError by mutableStateOf("")

    // ---- 深挖 2.0 ----
    /** analyzeHer 进行中 */
    var herLoading by mutableStateOf(false)
        private set
    /** loadNextMove 进行中 */
    var nextLoading by mutableStateOf(false)
        private set
    var nextMove by mutableStateOf<NextMove?>(null)
        private set
    var nextError by mutableStateOf("")
    /** 记下发出的回复后给用户的提示 */
    var sentHint by mutableStateOf("")

    // ---- 约会大师状态（多会话） ----
    var coachSessions by mutableStateOf<List<CoachSession>>(emptyList())
        private set
    /** 当前进入的会话 id；空 = 未进入任何会话 */
    var activeCoachId by mutableStateOf("")
        private set
    /**
     * In-memory copy of the open session's messages; CoachStore holds the durable copy.
     */
    val coachMessages = mutableStateListOf<CoachMsg>()
    var coachInput by mutableStateOf("")
    /** 当前话题，随提问一起发给大师 */
    var coachTopic by mutableStateOf("综合")
    var coachLoading by mutableStateOf(false)
        private set
    var coachError by mutableStateOf("")
    var coachStarters by mutableStateOf<List<String>>(emptyList())
        private set
    var coachTopics by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Runs before ctx's declaration. That works because ctx is a getter with no backing field, so
     * it needs no initialization order.
     */
    init {
        bootstrap()
        resetMbti()
        reloadPersonas()
        loadMyProfile()
    }

    /**
     * Evaluated on each access, returning the Application this view model was built with.
     */
    private val ctx get() = getApplication<Application>()

    fun bootstrap() {
        viewModelScope.launch {
            config = ApiClient.fetchConfig()
            // A failed entitlement read leaves a default Entitlement rather than failing
            // bootstrap.
            entitlement = runCatching { ApiClient.getEntitlement(ctx) }.getOrElse { Entitlement() }
        }
    }

    /**
     * Launched on its own, so callers never wait on it. A failure is ignored and keeps the
     * previous entitlement.
     */
    fun refreshEntitlement() {
        viewModelScope.launch {
            runCatching { ApiClient.getEntitlement(ctx) }.onSuccess { entitlement = it }
        }
    }

    /** 生成候选回复。有活跃人格 → 用那份「TA 档案 + 我的风格 + 最近聊天」做基于记忆的回复，生成后自动记下「她」这句。 */
    fun generateReply() {
        // Blank input or a request already in flight makes this a no-op.
        if (replyInput.isBlank() || replyLoading) return
        replyLoading = true
        replyError = ""
        sentHint = ""
        // Read before replyResult is cleared on the next lines. Otherwise the previous candidates
        // would be lost before they could be sent.
        val avoid = replyResult?.candidates?.map { it.text } ?: emptyList()
        val herLine = replyInput.trim() // the line sent is the one logged, whatever the field holds later
        replyResult = null
        polishVersions = emptyList()
        viewModelScope.launch {
            try {
                // Read once, so the history, the request and the logged line all use the same
                // persona even if the selection changes while getReply suspends.
                val persona = activePersona
                // The eight most recent stored messages; empty when no persona is active.
                val history = persona?.let { PersonaStore.messages(ctx, it.id, 8) } ?: emptyList()
                // Style example: replyStyle "" with an active persona sends persona.style, while a
                // non-blank replyStyle always wins.
                replyResult = ApiClient.getReply(
                    ctx, herLine, replyScene,
                    if (replyStyle.isBlank() && persona != null) persona.style else replyStyle,
                    replyProfile.trim(), persona, history, avoid,
                )
                // Reached only when getReply returns normally, so a failed call records nothing in
                // the persona's history.
                if (persona != null) {
                    // 「她」这句先记下；本轮闭环结束后由 markSent 记「我」
                    PersonaStore.append(ctx, persona.id, "her", herLine)
                    reloadPersonas()
                }
                refreshEntitlement()
            } catch (e: Exception) {
                // Falls back to a fixed message when the exception carries none.
                replyError = e.message ?: "生成失败，请稍后再试"
            } finally {
                replyLoading = false
            }
        }
    }

    /** 采纳/编辑后发出去的那句，记为本轮「我」的回复，闭合记忆循环。 */
    fun markSent(text: String) {
        // Without an active persona, or with blank text, nothing is stored or hinted.
        val persona = activePersona ?: return
        if (text.isBlank()) return
        PersonaStore.append(ctx, persona.id, "me", text)
        sentHint = "已记下这句。等她回了，把她的话贴进来就是下一轮。"
        // Checked after the append, so the new message counts toward the summary threshold.
        maybeSummarize(persona)
        reloadPersonas()
    }

    /** 基于当前活跃人格的聊天记录算出本轮节奏/姿态判读。 */
    fun rhythm(): Rhythm.Report {
        val persona = activePersona ?: return Rhythm.Report()
        // Reads up to 200 messages; with no active persona an empty Report is returned instead.
        return Rhythm.analyze(PersonaStore.messages(ctx, persona.id, 200))
    }

    // ---- 聊天人格（纯本地档案） ----

    fun reloadPersonas() {
        // Cleared and refilled rather than diffed; the list mirrors the store's order.
        personas.clear(); personas.addAll(PersonaStore.list(ctx))
        val aid = PersonaStore.activeId(ctx)
        // Falls back to the first persona when the stored id matches none, and becomes null when
        // the list is empty.
        activePersona = personas.firstOrNull { it.id == aid } ?: personas.firstOrNull()
        // Writes the fallback back only when no active id is stored at all.
        activePersona?.let { if (PersonaStore.activeId(ctx).isEmpty()) PersonaStore.setActive(ctx, it.id) }
    }

    fun savePersona(p: Persona) {
        // Uses the id of the persona returned by save, not p.id, for activation and for loading
        // messages.
        val saved = PersonaStore.save(ctx, p)
        PersonaStore.setActive(ctx, saved.id)
        reloadPersonas()
        loadMessages(saved.id)
    }

    fun deletePersona(id: String) {
        PersonaStore.delete(ctx, id)
        reloadPersonas()
    }

    fun selectPersona(id: String) {
        PersonaStore.setActive(ctx, id)
        reloadPersonas()
        loadMessages(id)
    }

    fun loadMessages(id: String) {
        // Capped at 300 and fully replaces personaMessages, so the view shows one persona only.
        val msgs = PersonaStore.messages(ctx, id, 300)
        personaMessages.clear(); personaMessages.addAll(msgs)
    }

    /** 手动记一句并刷新对话。 */
    fun addMessage(role: String, text: String) {
        val persona = activePersona ?: return
        if (text.isBlank()) return
        PersonaStore.append(ctx, persona.id, role, text)
        loadMessages(persona.id)
        maybeSummarize(persona)
        reloadPersonas()
    }

    /** 按指定时间记一句，不刷新对话列表、不触发摘要。 */
    fun addMessageSilently(personaId: String, role: String, text: String, ts: Long) {
        if (text.isBlank()) return
        // Writes straight to the store for any persona id; personas, personaMessages and summaries
        // are left as they are.
        PersonaStore.append(ctx, personaId, role, text, ts)
    }

    fun clearChat(id: String) {
        // Reloads messages first so the view empties, then reloads personas so their stored data
        // is re-read.
        PersonaStore.clear(ctx, id)
        loadMessages(id)
        reloadPersonas()
    }

    private fun maybeSummarize(p: Persona) {
        val n = PersonaStore.count(ctx, p.id)
        // Proceeds only when the count is a positive multiple of PersonaStore.SUMMARY_EVERY and no
        // summary is running.
        if (n == 0 || n % PersonaStore.SUMMARY_EVERY != 0 || summarizing) return
        summarizing = true
        viewModelScope.launch {
            try {
                // Summarizes from the 40 most recent messages.
                val msgs = PersonaStore.messages(ctx, p.id, 40)
                val summary = ApiClient.summarize(ctx, p, msgs)
                // A blank summary leaves the stored one untouched.
                if (summary.isNotBlank()) {
                    PersonaStore.setSummary(ctx, p.id, summary)
                    reloadPersonas()
                }
            } finally {
                // Reset even when the request throws, so a later multiple can retry.
                summarizing = false
            }
        }
    }

    fun polish(text: String) {
        // Only one polish at a time; further taps while loading are dropped.
        if (polishLoading) return
        polishLoading = true
        viewModelScope.launch {
            try {
                // Polishes in the currently selected replyStyle.
                polishVersions = ApiClient.polish(ctx, text, replyStyle)
                refreshEntitlement()
            } catch (e: Exception) {
                // Reports into replyError, shared with generateReply, since both show on the reply
                // screen.
                replyError = e.message ?: "润色失败"
            } finally {
                polishLoading = false
            }
        }
    }

    fun clearReply() {
        // Clears the shown output only; the inputs and the persona history are kept.
        replyResult = null; polishVersions = emptyList(); replyError = ""; sentHint = ""
    }

    // ---- 行为判读 ----

    fun runAnalyze() {
        // Requires non-blank input and no analysis already running.
        if (analyzeInput.isBlank() || analyzeLoading) return
        analyzeLoading = true
        analyzeError = ""
        analyzeResult = null
        viewModelScope.launch {
            try {
                analyzeResult = ApiClient.analyze(ctx, analyzeInput.trim())
                refreshEntitlement()
            } catch (e: Exception) {
                analyzeError = e.message ?: "判读失败"
            } finally {
                analyzeLoading = false
            }
        }
    }

    /**
     * Leaves analyzeInput so the text can be edited and rerun.
     */
    fun clearAnalyze() { analyzeResult = null; analyzeError = "" }

    // ---- 语料库 ----

    fun loadLibrary(scene: String) {
        // Set before launching, so any older in-flight response sees a mismatch and discards
        // itself.
        libraryScene = scene
        libraryLoading = true
        libraryError = ""
        viewModelScope.launch { loadLibraryPhrases(scene) }
    }

    private suspend fun loadLibraryPhrases(scene: String) {
        try {
            // getPhrases returns a total, the phrase items and the known scenes, destructured in
            // that order.
            val (total, items, scenes) = ApiClient.getPhrases(scene)
            // A scene left while loading overwrites neither the items nor the error of the one now chosen.
            if (scene != libraryScene) return
            libraryItems.clear()
            libraryItems.addAll(items)
            libraryTotal = total
            // Keeps the last non-empty scene list, so the scene picker does not vanish.
            if (scenes.isNotEmpty()) libraryScenes = scenes
        } catch (e: Exception) {
            if (scene == libraryScene) libraryError = e.message ?: "加载失败"
        } finally {
            // Only the request for the current scene clears loading; a newer request owns the flag
            // otherwise.
            if (scene == libraryScene) libraryLoading = false
        }
    }

    // ---- 社交人格测试 ----

    fun resetMbti() {
        mbtiAnswers.clear()
        // Eight unanswered slots, matching the eight questions that dims and pole describe.
        repeat(8) { mbtiAnswers.add(-1) }
        mbtiResult = null
        mbtiError = ""
    }

    fun answerMbti(index: Int, choice: Int) {
        // Indices outside 0..7 are ignored.
        if (index in mbtiAnswers.indices) mbtiAnswers[index] = choice
    }

    val mbtiAnsweredCount: Int get() = mbtiAnswers.count { it >= 0 }

    fun submitMbti() {
        // All eight questions must be answered before anything is sent.
        if (mbtiLoading || mbtiAnsweredCount < 8) return
        mbtiLoading = true
        mbtiError = ""
        // Two consecutive questions per dimension. Index i picks dims[i], and the answer picks
        // pole[i][a].
        val dims = listOf("E/I", "E/I", "S/N", "S/N", "T/F", "T/F", "J/P", "J/P")
        val pole = listOf(
            listOf("E", "I"), listOf("E", "I"),
            listOf("S", "N"), listOf("S", "N"),
            listOf("T", "F"), listOf("T", "F"),
            listOf("J", "P"), listOf("J", "P"),
        )
        // Maps each dimension to the letters its two answers chose.
        val picks = mutableMapOf<String, MutableList<String>>()
        mbtiAnswers.forEachIndexed { i, a ->
            if (a >= 0) picks.getOrPut(dims[i]) { mutableListOf() }.add(pole[i][a])
        }
        // Majority per dimension, with ties keeping the first answer's letter. Answers [1,0] on
        // E/I give ["I","E"]: same 1, other 1, so the result is "I".
        val typed = picks.map { (dim, sides) ->
            val first = sides.first()
            val same = sides.count { it == first }
            val other = sides.count { it != first }
            dim to if (other > same) sides.first { it != first } else first
        }
        viewModelScope.launch {
            try {
                // submitTyped puts the letters into fixed dimension order before calling the
                // backend.
                mbtiResult = submitTyped(typed)
                refreshEntitlement()
            } catch (e: Exception) {
                mbtiError = e.message ?: "生成失败"
            } finally {
                mbtiLoading = false
            }
        }
    }

    /** 按 E/I、S/N、T/F、J/P 的维度顺序取出各维度的字母，提交给后端。 */
    private suspend fun submitTyped(picks: List<Pair<String, String>>): MbtiResult {
        // Orders letters E/I, S/N, T/F, J/P regardless of map order, dropping any dimension with
        // no pick. Example: N, I, F, P in any order becomes [I, N, F, P].
        val letters = listOf("E/I", "S/N", "T/F", "J/P").mapNotNull { dim ->
            picks.firstOrNull { it.first == dim }?.second
        }
        return ApiClient.getMbti(letters)
    }

    // ---- 我（我的档案） ----

    fun loadMyProfile() {
        // Restores both the profile and the last stored advice from local storage.
        myProfile = MyProfileStore.load(ctx)
        myAdvice = MyProfileStore.advice(ctx)
    }

    /** 保存资料，并推送到后端。 */
    fun saveMyProfile(p: MyProfile) {
        // State and local storage update first. The backend push is launched separately and its
        // outcome is not reported.
        myProfile = p
        MyProfileStore.save(ctx, p)
        viewModelScope.launch { ApiClient.pushMyProfile(ctx, p) }
    }

    fun analyzeMyProfile() {
        val p = myProfile
        // Needs a ready profile and no analysis in flight.
        if (!p.ready || meLoading) return
        meLoading = true
        meError = ""
        viewModelScope.launch {
            try {
                // The active persona goes along when present; null otherwise.
                val result = ApiClient.meAdvise(ctx, p, activePersona)
                myAdvice = result
                // Persisted so loadMyProfile shows the same advice after a restart.
                MyProfileStore.saveAdvice(ctx, result)
                refreshEntitlement()
            } catch (e: Exception) {
                meError = e.message ?: "分析失败"
            } finally {
                meLoading = false
            }
        }
    }

    // ---- 深挖（撩她开场） ----

    /** 用当前活跃人格的资料预填「她」的表单，方便从聊天上下文继续深挖。 */
    fun prefillOpenerFromPersona() {
        // Job, city and intent are not touched. Age is set only when it is positive, so an earlier
        // value is not replaced by "0".
        val p = activePersona ?: return
        openerHerName = p.name
        if (p.age > 0) openerHerAge = p.age.toString()
        // Joined with 「、」, one of the separators generateOpeners splits on, so the tags round-trip
        // intact.
        openerHerTags = p.tags.joinToString("、")
        openerHerBio = p.notes
    }

    /** 仅当表单还空着时，用活跃人格的资料预填。 */
    fun autoPrefillOpener() {
        // Any typed name, tag or bio blocks the prefill, so manual input is never overwritten.
        if (openerHerName.isBlank() && openerHerTags.isBlank() && openerHerBio.isBlank()) {
            prefillOpenerFromPersona()
        }
    }

    /** 用手填的「她」的资料出开场。 */
    fun generateOpeners() {
        if (openerLoading) return
        // Splits on 「、」, commas and spaces, then drops empty pieces. Example: "猫、旅行, 咖啡" gives [猫,
        // 旅行, 咖啡].
        val tags = openerHerTags.split('、', ',', '，', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        // At least one of bio, tags or job is required; name, age, city and intent alone are not
        // enough.
        if (openerHerBio.isBlank() && tags.isEmpty() && openerHerJob.isBlank()) {
            openerError = "把她资料里的简介或标签填一点，不然只能写出「你好」那种必被忽略的开场"
            return
        }
        openerLoading = true
        openerError = ""
        openerResult = null
        viewModelScope.launch {
            try {
                openerResult = ApiClient.getOpeners(
                    ctx,
                    herName = openerHerName.trim().ifEmpty { "她" },
                    herAge = openerHerAge.trim(),
                    herJob = openerHerJob.trim(),
                    herCity = openerHerCity.trim(),
                    herTags = tags,
                    herBio = openerHerBio.trim(),
                    intent = openerIntent.trim(),
                )
                refreshEntitlement()
            } catch (e: Exception) {
                openerError = e.message ?: "生成失败"
            } finally {
                openerLoading = false
            }
        }
    }

    fun clearOpeners() { openerResult = null; openerError = "" }

    // ---- 深挖 2.0 ----

    /** 用她的资料和最近聊天记录分析她的画像，存进人格档案。 */
    fun analyzeHer(id: String) {
        // An id not in the loaded persona list is ignored.
        val p = personas.firstOrNull { it.id == id } ?: return
        if (herLoading) return
        herLoading = true
        personaError = ""
        viewModelScope.launch {
            try {
                val history = PersonaStore.messages(ctx, p.id, 40)
                val prof = ApiClient.analyzeHer(ctx, p, history)
                // An empty profile is not stored; the user is asked to add her messages instead.
                if (!prof.empty) {
                    PersonaStore.setHerProfile(ctx, p.id, prof)
                    reloadPersonas()
                } else {
                    personaError = "她的资料和聊天记录都还空着，先补几句她说的话"
                }
                // Runs on both branches, after the call itself succeeded.
                refreshEntitlement()
            } catch (e: Exception) {
                personaError = e.message ?: "分析失败"
            } finally {
                herLoading = false
            }
        }
    }

    // ---- 她的当前节奏 + 下一步建议 ----

    /** 基于最近聊天记录给出下一步建议。 */
    fun loadNextMove(id: String) {
        // Unknown ids are ignored, and only one request runs at a time.
        val p = personas.firstOrNull { it.id == id } ?: return
        if (nextLoading) return
        nextLoading = true
        nextError = ""
        // Cleared up front, so a failed call never leaves an old suggestion showing.
        nextMove = null
        viewModelScope.launch {
            try {
                // Suggestions use only the 12 most recent messages.
                val history = PersonaStore.messages(ctx, p.id, 12)
                nextMove = ApiClient.nextMove(ctx, p, history)
                refreshEntitlement()
            } catch (e: Exception) {
                nextError = e.message ?: "分析失败"
            } finally {
                nextLoading = false
            }
        }
    }

    // ---- 大师对话（多会话） ----

    /** 当前进入的会话（null = 未进入任何会话）。 */
    val activeCoachSession: CoachSession? get() = coachSessions.firstOrNull { it.id == activeCoachId }

    fun loadCoach() {
        coachSessions = CoachStore.sessions(ctx)
        // Meta is fetched only while no starters are loaded, so later calls skip the network once
        // starters exist.
        if (coachStarters.isEmpty()) {
            viewModelScope.launch {
                val meta = ApiClient.coachMeta()
                coachStarters = meta.starters
                coachTopics = meta.topics
            }
        }
    }

    /** 新建对话并立即进入。 */
    fun createCoachSession(name: String, profile: String = ""): CoachSession {
        // Refreshes the list before opening, so activeCoachSession can resolve the new id right
        // away.
        val session = CoachStore.create(ctx, name, profile)
        coachSessions = CoachStore.sessions(ctx)
        openCoachSession(session.id)
        return session
    }

    /** 进入某个会话：装载它的消息。 */
    fun openCoachSession(id: String) {
        // Reopening the session already shown with messages is a no-op that keeps the typed input;
        // a blank id is ignored.
        if (id.isBlank() || (activeCoachId == id && coachMessages.isNotEmpty())) return
        activeCoachId = id
        coachMessages.clear()
        coachMessages.addAll(CoachStore.messages(ctx, id))
        coachError = ""
        coachInput = ""
    }

    /** 退出当前会话（不删数据）。 */
    fun closeCoachSession() { activeCoachId = ""; coachMessages.clear(); coachError = "" }

    fun renameCoachSession(id: String, name: String) {
        CoachStore.rename(ctx, id, name)
        coachSessions = CoachStore.sessions(ctx)
    }

    fun updateCoachProfile(id: String, text: String) {
        CoachStore.saveProfile(ctx, id, text)
        coachSessions = CoachStore.sessions(ctx)
    }

    /**
     * A blank id, including no open session, yields "" without touching the store.
     */
    fun coachProfile(id: String = activeCoachId): String = if (id.isBlank()) "" else CoachStore.profile(ctx, id)

    fun deleteCoachSession(id: String) {
        CoachStore.delete(ctx, id)
        coachSessions = CoachStore.sessions(ctx)
        // Closes the view only when the deleted session is the open one.
        if (activeCoachId == id) closeCoachSession()
    }

    /** 清空当前会话的消息（不删除会话本身）。 */
    fun clearCoach() {
        // The in-memory list and error are cleared even when no session is open.
        if (activeCoachId.isNotBlank()) CoachStore.clearMessages(ctx, activeCoachId)
        coachMessages.clear(); coachError = ""
        coachSessions = CoachStore.sessions(ctx)
    }

    /** 在当前会话发一条消息。 */
    fun askCoach(question: String) {
        val q = question.trim()
        // Blank questions and questions sent while a reply is pending are dropped.
        if (q.isBlank() || coachLoading) return
        // Captured so the reply is stored in the session that was asked, even if another session
        // is opened meanwhile.
        val sid = activeCoachId
        if (sid.isBlank()) { coachError = "先新建一个会话，告诉我是谁"; return }
        coachInput = ""
        coachError = ""
        val userMsg = CoachMsg("user", q)
        // Shown and persisted before the request, so the question survives a failed call.
        coachMessages.add(userMsg)
        CoachStore.append(ctx, sid, userMsg)
        coachLoading = true
        viewModelScope.launch {
            try {
                // takeLast(9) ends with the question just added. Dropping it leaves up to eight
                // earlier messages, since q is sent separately.
                val history = coachMessages.takeLast(9).dropLast(1)
                val (text, source) = ApiClient.coachChat(
                    ctx, q, coachTopic, history,
                    activePersona?.id ?: "", sid, coachProfile(sid),
                )
                if (text.isNotBlank()) {
                    val coachMsg = CoachMsg("coach", text, source = source)
                    // Shown only while its session is still the one open; it is stored either way.
                    if (activeCoachId == sid) coachMessages.add(coachMsg)
                    CoachStore.append(ctx, sid, coachMsg)
                } else {
                    coachError = "大师这会儿没答上来，再问一次试试"
                }
                // Re-read so the session list reflects the appended messages.
                coachSessions = CoachStore.sessions(ctx)
                refreshEntitlement()
            } catch (e: Exception) {
                // On failure the question stays stored, but no coach reply is added.
                coachError = e.message ?: "连接失败，请检查网络后重试"
            } finally {
                coachLoading = false
            }
        }
    }

    /** 向后端提交反馈。 */
    fun sendFeedback(kind: String, message: String) {
        viewModelScope.launch {
            // Launched separately; its result and any failure are not surfaced in state.
            ApiClient.feedback(ctx, kind, message)
        }
    }
}
