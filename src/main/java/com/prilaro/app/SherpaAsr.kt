/*
 * Wraps a sherpa-onnx offline recognizer set up for a Whisper model. It turns a buffer of float
 * audio samples into trimmed text plus the detected language code. The recognizer is built once in
 * init from files in the given directory. Each recognize call creates a fresh stream, feeds it the
 * samples, decodes, then reads the result. release frees the recognizer and swallows any error.
 */
package com.prilaro.app

import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig

/**
 * ASR engine using sherpa-onnx Whisper base.
 * Auto-detects language (auto-detect → returns lang code + text).
 */
class SherpaAsr(modelDir: String) {
    companion object {
        private const val TAG = "SherpaAsr"
    }

    private val recognizer: OfflineRecognizer

    data class Result(val text: String, val lang: String)

    init {
        /**
         * The features expect 16 kHz audio, which matches recognize's default sampleRate. Any
         * other rate a caller passes goes to acceptWaveform unchanged.
         */
        val feat = FeatureConfig(sampleRate = 16000, featureDim = 80)
        val whisperConfig = OfflineWhisperModelConfig(
            encoder = "$modelDir/base-encoder.int8.onnx",
            decoder = "$modelDir/base-decoder.int8.onnx",
            language = "",          // auto-detect
            task = "transcribe",
            tailPaddings = -1
        )
        val modelConfig = OfflineModelConfig(
            whisper = whisperConfig,
            tokens = "$modelDir/base-tokens.txt",
            numThreads = 2,
            debug = false,
            provider = "cpu"
        )
        val config = OfflineRecognizerConfig(
            featConfig = feat,
            modelConfig = modelConfig,
            decodingMethod = "greedy_search",
            maxActivePaths = 4
        )
        /**
         * With a null assetManager, the model paths above are read as plain filesystem paths
         * rather than app assets.
         */
        recognizer = OfflineRecognizer(assetManager = null, config = config)
        Log.i(TAG, "Whisper recognizer loaded from $modelDir")
    }

    fun recognize(samples: FloatArray, sampleRate: Int = 16000): Result {
        val stream = recognizer.createStream()
        stream.acceptWaveform(samples, sampleRate)
        recognizer.decode(stream)
        val r = recognizer.getResult(stream)
        // A null text or lang becomes an empty string, so an empty lang means no language was
        // reported.
        return Result(text = (r.text ?: "").trim(), lang = r.lang ?: "")
    }

    /**
     * Any Throwable from release is discarded, so shutdown never throws from here.
     */
    fun release() { try { recognizer.release() } catch (_: Throwable) {} }
}
