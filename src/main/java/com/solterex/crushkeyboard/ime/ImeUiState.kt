/*
 * Holds the keyboard's UI state as Compose snapshot state: each var is delegated to
 * mutableStateOf, so composables that read it recompose when it is assigned. The class has no
 * logic of its own; other code writes the fields and the UI reads them. Every field starts empty,
 * zero or false, apart from kbSize, soundOn and enterLabel.
 */
package com.solterex.crushkeyboard.ime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.solterex.crushkeyboard.data.Candidate
import com.solterex.crushkeyboard.ui.ime.KbSize

class ImeUiState {
    // ===== Compose-observable UI state =====
    var composing by mutableStateOf("")
    /**
     * Update by assigning a new list, since the state notices reassignment and the read-only List
     * type offers no in-place change.
     */
    var pinyinCandidates by mutableStateOf<List<PinyinEngine.Word>>(emptyList())
    var engineReady by mutableStateOf(false)
    var engineError by mutableStateOf("")
    var candPage by mutableStateOf(0)
    var emojiOpen by mutableStateOf(false)
    var emojiTab by mutableStateOf(0)
    var englishMode by mutableStateOf(false)
    var kbSize by mutableStateOf(KbSize.NORMAL)
    var soundOn by mutableStateOf(true)
    var aiMode by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var error by mutableStateOf("")
    var hint by mutableStateOf("")
    var candidates by mutableStateOf<List<Candidate>>(emptyList())
    var strategy by mutableStateOf("")
    var sourceLabel by mutableStateOf("")
    var sourcePreview by mutableStateOf("")
    var sourceIsDraft by mutableStateOf(false)
    var mood by mutableStateOf("")
    var moodHint by mutableStateOf("")
    var styleIndex by mutableStateOf(0)
    var sceneIndex by mutableStateOf(0)
    var voiceActive by mutableStateOf(false)
    var voiceText by mutableStateOf("")
    /**
     * Starts as 换行 (line break) until something assigns another label.
     */
    var enterLabel by mutableStateOf("换行")
    var personaName by mutableStateOf("")
    var personaGoal by mutableStateOf("")
    var personaCount by mutableStateOf(0)
    var rhythmText by mutableStateOf("")
    var rhythmAdvice by mutableStateOf("")
    var inputEpoch by mutableStateOf(0)
    // persona picker overlay
    var personaPickerOpen by mutableStateOf(false)
    var personaOptions by mutableStateOf<List<Pair<String, String>>>(emptyList())

    // static config (not UI state)
    val styles = listOf("温柔", "俏皮", "直球")
    val scenes = listOf("暧昧", "恋爱", "职场", "朋友", "家人", "通用")
}
