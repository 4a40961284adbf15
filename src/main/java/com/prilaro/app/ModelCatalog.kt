/*
 * Lists the model files the app downloads, by path under the models folder. A file's URL is the
 * base URL setting (system property prilaro.models.url) plus its path; its size in bytes feeds the
 * download estimate. The eSpeak data is one folder, fetched as the archive <relDir>.zip.
 */
package com.prilaro.app

object ModelCatalog {

    private fun baseUrl(): String = System.getProperty("prilaro.models.url", "http://localhost:8080/models/")

    data class File(val name: String, val path: String, val size: Long) {
        val url: String get() = baseUrl() + path
    }

    data class Dir(val name: String, val relDir: String) {
        val url: String get() = baseUrl() + "$relDir.zip"
    }

    val core = listOf(
        File("语音识别编码器", "asr/base-encoder.int8.onnx", 29_000_000),
        File("语音识别解码器", "asr/base-decoder.int8.onnx", 131_000_000),
        File("语音识别词表", "asr/base-tokens.txt", 816_000),
        File("翻译模型", "translation/Hy-MT2-1.8B-2Bit.gguf", 620_000_000),
        File("中文语音模型", "tts-zh/model.onnx", 115_000_000),
        File("中文语音词表", "tts-zh/tokens.txt", 1_000),
        File("中文语音词典", "tts-zh/lexicon.txt", 7_000_000),
    )

    /** Kept inside the tts-de folder, as ModelManager expects it. */
    val espeak = Dir("eSpeak 数据", "tts-de/espeak-ng-data")

    /** The TTS files of tts-<code>: the voice model and its tokens. */
    fun filesForLang(code: String): List<File> = listOf(
        File("语音模型 ($code)", "tts-$code/model.onnx", 63_000_000),
        File("语音词表 ($code)", "tts-$code/tokens.txt", 1_000),
    )
}
