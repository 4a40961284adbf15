/*
 * Stand-in for the ffmpeg-kit llama library (dev.ffmpegkit.llama): no registry here serves it and its
 * native part runs on Android only. It keeps just what TranslationEngine calls. The stand-in "model"
 * file is a glossary, one phrase a line in zh, de, en and it, tab-separated. complete() takes the
 * text after the prompt's colon, finds its line and answers the column of the language that the
 * prompt names; text that it doesn't know comes back unchanged.
 */
package dev.ffmpegkit.llama

import java.io.File
import java.io.IOException

class LlamaConfig(
    val contextSize: Int, val threadCount: Int, val gpuLayers: Int,
    val temperature: Float, val topP: Float, val topK: Int, val seed: Int,
)

class LlamaModel internal constructor(internal val lines: List<List<String>>) {
    internal var loaded = true

    fun isLoaded() = loaded
}

class CompletionResult(val text: String, val tokensPerSecond: Float)

object Llama {
    private val columns = listOf("中文", "德语", "英语", "意大利语")

    fun loadModel(path: String, config: LlamaConfig): LlamaModel {
        val file = File(path)
        if (!file.isFile) throw IOException("cannot load model $path")
        return LlamaModel(file.readLines().filter { it.isNotBlank() }.map { it.split('\t') })
    }

    fun complete(model: LlamaModel, prompt: String, systemPrompt: String, maxTokens: Int): CompletionResult {
        val text = prompt.substringAfter(':').trim()
        val column = columns.indexOf(prompt.substringAfter("翻译为").substringBefore(','))
        val line = model.lines.firstOrNull { text in it }
        return CompletionResult(if (line != null && column >= 0) line[column] else text, 0f)
    }

    fun releaseModel(model: LlamaModel) {
        model.loaded = false
    }
}
