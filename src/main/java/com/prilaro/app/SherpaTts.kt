/*
 * Builds a sherpa-onnx offline VITS (Piper) speech engine once, in the constructor, from a model
 * file, a tokens file and optional lexicon and data directory paths. synthesize then turns text
 * into float samples together with their sample rate. release frees the native engine, so it
 * should be the last call made.
 */
package com.prilaro.app

import android.util.Log
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig

/**
 * Wraps sherpa-onnx Piper TTS.
 */
class SherpaTts(
    modelFile: String,
    tokensFile: String,
    lexiconFile: String = "",
    dataDir: String = "",
) {
    companion object {
        private const val TAG = "SherpaTts"
    }

    /**
     * Keeps the raw samples together with their rate, because the samples cannot be played or
     * encoded correctly without knowing it.
     */
    data class GeneratedAudio(
        val samples: FloatArray,
        val sampleRate: Int,
    )

    private val tts: OfflineTts

    init {
        val vitsConfig = OfflineTtsVitsModelConfig(
            model = modelFile,
            lexicon = lexiconFile,
            tokens = tokensFile,
            dataDir = dataDir,
            noiseScale = 0.667f,
            noiseScaleW = 0.8f,
            lengthScale = 1.0f,
        )
        val modelConfig = OfflineTtsModelConfig(vits = vitsConfig, numThreads = 2, debug = false, provider = "cpu")
        // maxNumSentences = 1 makes the engine process the input one sentence per batch.
        val config = OfflineTtsConfig(model = modelConfig, maxNumSentences = 1)
        // A null asset manager makes the engine read the given paths from the file system instead
        // of from the app's assets.
        tts = OfflineTts(assetManager = null, config = config)
        Log.i(TAG, "Piper TTS loaded: $modelFile")
    }

    fun synthesize(text: String, speed: Float = 1.0f): GeneratedAudio {
        // Speaker id 0 selects the model's first voice, and speed scales the speaking rate, with
        // 1.0 being normal.
        val audio = tts.generate(text, sid = 0, speed = speed)
        return GeneratedAudio(samples = audio.samples, sampleRate = audio.sampleRate)
    }

    fun release() {
        // Errors from the native release are swallowed, so shutdown never throws.
        runCatching { tts.release() }
    }
}
