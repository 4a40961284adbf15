/*
 * Stand-in for the sherpa-onnx Android library (com.k2fsa.sherpa.onnx): no registry here serves it
 * and its native part runs on Android only. It keeps just the classes, members and parameters that
 * SherpaAsr and SherpaTts call. Loading checks that the named files exist and fails like a failed
 * load when one doesn't. OfflineTts turns the text's UTF-8 bytes into audio, one block of samples a
 * byte at a level that carries the byte, the sign alternating from block to block; OfflineRecognizer
 * decodes such audio back into text, skipping silence, and reports "zh" when it holds CJK characters.
 */
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

private const val BLOCK = 32
private const val SILENCE = 0.1f

private fun level(b: Int) = 0.2f + 0.6f * b / 255f

private fun requireFiles(vararg paths: String) {
    for (p in paths) if (p.isNotEmpty() && !File(p).exists()) throw IllegalStateException("cannot load $p")
}

class FeatureConfig(val sampleRate: Int, val featureDim: Int)

class OfflineWhisperModelConfig(
    val encoder: String, val decoder: String, val language: String, val task: String, val tailPaddings: Int,
)

class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig, val tokens: String, val numThreads: Int, val debug: Boolean, val provider: String,
)

class OfflineRecognizerConfig(
    val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig, val decodingMethod: String, val maxActivePaths: Int,
)

class OfflineRecognizerResult(val text: String, val lang: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var result = OfflineRecognizerResult("", "")

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
    }
}

class OfflineRecognizer(assetManager: AssetManager?, config: OfflineRecognizerConfig) {
    init {
        config.modelConfig.run { requireFiles(whisper.encoder, whisper.decoder, tokens) }
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val bytes = ArrayList<Byte>()
        var last = 0f
        for (x in stream.samples) {
            if (abs(x) < SILENCE) { last = 0f; continue }
            if (sign(x) == last) continue
            last = sign(x)
            bytes += ((abs(x) - 0.2f) * 255f / 0.6f).roundToInt().toByte()
        }
        val text = String(bytes.toByteArray(), Charsets.UTF_8)
        stream.result = OfflineRecognizerResult(text, if (text.any { it in '\u4e00'..'\u9fff' }) "zh" else "en")
    }

    fun getResult(stream: OfflineStream) = stream.result

    fun release() {}
}

class OfflineTtsVitsModelConfig(
    val model: String, val lexicon: String, val tokens: String, val dataDir: String,
    val noiseScale: Float, val noiseScaleW: Float, val lengthScale: Float,
)

class OfflineTtsModelConfig(val vits: OfflineTtsVitsModelConfig, val numThreads: Int, val debug: Boolean, val provider: String)

class OfflineTtsConfig(val model: OfflineTtsModelConfig, val maxNumSentences: Int)

class GeneratedAudio(val samples: FloatArray, val sampleRate: Int)

class OfflineTts(assetManager: AssetManager?, config: OfflineTtsConfig) {
    init {
        config.model.vits.run { requireFiles(model, tokens, lexicon, dataDir) }
    }

    fun generate(text: String, sid: Int, speed: Float): GeneratedAudio {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val samples = FloatArray(bytes.size * BLOCK) { i ->
            val v = level(bytes[i / BLOCK].toInt() and 0xff)
            if ((i / BLOCK) % 2 == 0) v else -v
        }
        return GeneratedAudio(samples, 16000)
    }

    fun release() {}
}
