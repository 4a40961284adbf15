/*
 * Translates text on the device with a llama model that is loaded lazily and kept in a volatile
 * field. translate loads the model if needed, builds an instruction in Chinese that names the
 * target language, and returns the trimmed completion, capped at MAX_TOKENS tokens. release frees
 * the model and clears the field, so a later translate loads it again.
 */
package com.prilaro.app

import android.util.Log
import dev.ffmpegkit.llama.Llama
import dev.ffmpegkit.llama.LlamaConfig
import dev.ffmpegkit.llama.LlamaModel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Wraps ffmpeg-kit-llama for on-device LLM translation.
 */
class TranslationEngine(
    private val modelPath: String,
) {
    companion object {
        private const val TAG = "TranslationEngine"
        private const val CTX_SIZE = 2048
        private const val THREADS = 4
        private const val MAX_TOKENS = 128
    }

    @Volatile
    private var model: LlamaModel? = null

    private val loadLock = Mutex()

    suspend fun ensureLoaded(): Unit = loadLock.withLock {
        // Loading is skipped only when a model exists and reports that it is loaded. The lock lets
        // one caller load at a time, and a stale model is released before it is replaced.
        if (model?.isLoaded() == true) return@withLock
        Log.i(TAG, "loading translation model: $modelPath")
        val config = LlamaConfig(
            contextSize = CTX_SIZE,
            threadCount = THREADS,
            gpuLayers = 0,
            temperature = 0.7f,
            topP = 0.6f,
            topK = 20,
            42,
        )
        release()
        model = Llama.loadModel(modelPath, config)
        Log.i(TAG, "translation model loaded")
    }

    suspend fun translate(text: String, targetLang: String): String {
        ensureLoaded()
        // This check also covers a release on another thread that clears the field after
        // ensureLoaded returns.
        val m = model ?: error("translation model not loaded")

        val prompt = buildPrompt(text, targetLang)
        val result = Llama.complete(
            model = m,
            prompt = prompt,
            systemPrompt = "",
            maxTokens = MAX_TOKENS,
        )
        // The output is trimmed because the completion can carry leading or trailing whitespace or
        // newlines.
        val translated = result.text.trim()
        Log.d(TAG, "translate '$text' -> '$translated' (${result.tokensPerSecond} tok/s)")
        return translated
    }

    fun release() {
        model?.let { runCatching { Llama.releaseModel(it) } }
        model = null
    }

    private fun buildPrompt(text: String, targetLang: String): String {
        val targetName = langFullName(targetLang)
        // The Chinese instruction asks for translation into the named language, with only the
        // result and no explanation, and the source text follows the final colon.
        return "将以下文本翻译为${targetName},注意只需要输出翻译后的结果,不要额外解释:$text"
    }

    /**
     * Codes that are not listed are passed through unchanged, so "fr" would appear in the prompt
     * as "fr".
     */
    private fun langFullName(code: String): String = when (code) {
        "de" -> "德语"
        "en" -> "英语"
        "it" -> "意大利语"
        "zh" -> "中文"
        else -> code
    }
}
