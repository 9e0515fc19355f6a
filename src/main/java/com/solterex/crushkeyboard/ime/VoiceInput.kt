/*
 * Wraps the platform speech recognizer for Mandarin dictation and forwards its events to one
 * Callback. start, stop and release post their recognizer work to the main thread, where the
 * recognizer is created, used and destroyed. Each accepted start tears down any earlier recognizer
 * and builds a fresh one. The stored callback is replaced on each accepted start, so listener
 * events reach the most recent caller.
 */
package com.solterex.crushkeyboard.ime

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log

/**
 * 语音输入：系统 SpeechRecognizer（没有识别服务则回调 onError），中文识别，带中间结果。
 */
class VoiceInput(private val ctx: Context) {

    /**
     * onReady fires once audio capture is ready, onPartial carries interim text, onFinal the best
     * final result, and onError a Chinese message meant for the user.
     */
    interface Callback {
        fun onReady()
        fun onPartial(text: String)
        fun onFinal(text: String)
        fun onError(message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private var cb: Callback? = null
    private var sr: SpeechRecognizer? = null
    /**
     * Becomes true only when the recognizer reports it is ready for speech. It becomes false on
     * error, on a final result, or when stop, release or a failed start clears it.
     */
    private var listening = false

    fun isListening() = listening

    companion object {
        private const val TAG = "VoiceInput"

        /** 可用性探测，出异常时当作不可用 */
        fun available(ctx: Context): Boolean = try {
            SpeechRecognizer.isRecognitionAvailable(ctx)
        } catch (_: Exception) {
            false
        }
    }

    fun start(callback: Callback) {
        // A second start while already listening returns here, before the callback is replaced.
        if (listening) return
        cb = callback
        // This check and its error callback run on the calling thread, before anything is posted.
        if (!SpeechRecognizer.isRecognitionAvailable(ctx)) {
            callback.onError("这台手机没有语音识别服务")
            return
        }
        main.post {
            // 每次重建识别器，先释放旧的；上下文用 applicationContext
            try { this.sr?.cancel(); this.sr?.destroy() } catch (_: Exception) {}
            this.sr = null
            listening = false
            val sr = try {
                SpeechRecognizer.createSpeechRecognizer(ctx.applicationContext)
            } catch (e: Exception) {
                Log.e(TAG, "创建识别器失败", e)
                callback.onError("语音识别启动失败")
                return@post
            }
            sr.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) { listening = true; cb?.onReady() }
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}
                override fun onEvent(eventType: Int, params: Bundle?) {}

                override fun onError(error: Int) {
                    listening = false
                    cb?.onError(describe(error))
                }

                override fun onResults(results: Bundle?) {
                    listening = false
                    // Only the first, best-ranked hypothesis is used. A missing or blank one is
                    // reported through onError rather than as an empty final result.
                    val top = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.trim().orEmpty()
                    if (top.isEmpty()) cb?.onError("没听清，再说一次") else cb?.onFinal(top)
                }

                override fun onPartialResults(partialResults: Bundle?) {
                    // Partial results leave listening unchanged, and blank ones are dropped.
                    val top = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()?.trim().orEmpty()
                    if (top.isNotEmpty()) cb?.onPartial(top)
                }
            })
            this.sr = sr

            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                // Asks for partial results and a single final hypothesis, matching the first-entry
                // reads in the listener.
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.packageName)
            }
            try {
                sr.startListening(intent)
            } catch (e: Exception) {
                Log.e(TAG, "startListening 失败", e)
                // The recognizer stays in sr after this failure and is destroyed by the next start
                // or by release.
                listening = false
                cb?.onError("麦克风不可用（可能没授权）")
            }
        }
    }

    /**
     * stopListening asks the recognizer to finish, so onResults or onError may still reach the
     * callback after listening has already been cleared.
     */
    fun stop() {
        main.post {
            try { sr?.stopListening() } catch (_: Exception) {}
            listening = false
        }
    }

    /**
     * Cancels and destroys the recognizer. A later start builds a new one, so the object stays
     * usable.
     */
    fun release() {
        main.post {
            try { sr?.cancel(); sr?.destroy() } catch (_: Exception) {}
            sr = null
            listening = false
        }
    }

    /**
     * Unknown error codes fall through to a message that includes the raw number.
     */
    private fun describe(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "网络超时"
        SpeechRecognizer.ERROR_NETWORK -> "网络不通，语音识别用不了"
        SpeechRecognizer.ERROR_AUDIO -> "录音出错"
        SpeechRecognizer.ERROR_SERVER -> "识别服务出错"
        SpeechRecognizer.ERROR_CLIENT -> "识别被中断"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没听到声音"
        SpeechRecognizer.ERROR_NO_MATCH -> "没听清，再说一次"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "识别器忙，稍等一下"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "没给麦克风权限"
        else -> "语音识别失败（$error）"
    }
}
