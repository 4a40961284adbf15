/*
 * Runs the conversation on a background coroutine: loads the speech and translation models that
 * ModelManager.ensure names, listens to the microphone, ends an utterance once the chosen silence
 * follows speech, recognises it, translates Chinese into the target language and any other
 * language into Chinese, speaks the translation and listens again. Callbacks are posted to the main
 * thread and run only while the session that posted them is current, so none arrives after stop.
 */
package com.prilaro.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlin.math.roundToInt
import kotlin.math.sqrt

class ConversationEngine(private val context: Context) {
    companion object {
        private const val TAG = "ConversationEngine"
        private const val RATE = 16000
        /** 100 ms of audio: speech and silence are told apart frame by frame. */
        private const val FRAME = RATE / 10
        /** A frame whose RMS level is above this counts as speech. */
        private const val SPEECH_LEVEL = 0.02
        private val HEADSETS = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        )
    }

    var onState: (EngineState) -> Unit = {}
    var onMode: (OutputMode) -> Unit = {}
    var onCurrentText: (String) -> Unit = {}
    var onTranscript: (String, String) -> Unit = { _, _ -> }

    private val main = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var job: Job? = null
    /** Main thread only: start and stop move it on, so callbacks of an earlier session are dropped. */
    private var session = 0

    private var asr: SherpaAsr? = null
    private var ttsZh: SherpaTts? = null
    private var ttsTarget: SherpaTts? = null
    private var ttsLang: TargetLang? = null
    private var translator: TranslationEngine? = null

    fun start(lang: TargetLang, silenceSeconds: Float) {
        val s = ++session
        onState(EngineState.LOADING)
        val previous = job
        job = scope.launch {
            // The models are never used by two sessions at once.
            previous?.join()
            try {
                load(lang)
                post(s) { onMode(outputMode()) }
                converse(s, lang, silenceSeconds)
            } catch (e: Exception) {
                if (isActive) Log.e(TAG, "conversation ended", e)
                post(s) { onState(EngineState.IDLE) }
            }
        }
    }

    fun stop() {
        session++
        job?.cancel()
        onState(EngineState.IDLE)
    }

    fun release() {
        stop()
        val last = job
        scope.launch {
            last?.join()
            asr?.release()
            ttsZh?.release()
            ttsTarget?.release()
            translator?.release()
        }
    }

    private fun post(s: Int, block: () -> Unit) {
        main.post { if (s == session) block() }
    }

    private suspend fun load(lang: TargetLang) {
        val p = ModelManager.ensure(context)
        if (asr == null) asr = SherpaAsr(p.asrDir)
        if (ttsZh == null) ttsZh = SherpaTts("${p.ttsZhDir}/model.onnx", "${p.ttsZhDir}/tokens.txt", "${p.ttsZhDir}/lexicon.txt")
        if (ttsLang != lang) {
            ttsTarget?.release()
            ttsLang = null
            val dir = when (lang) {
                TargetLang.DE -> p.ttsDeDir
                TargetLang.EN -> p.ttsEnDir
                TargetLang.IT -> p.ttsItDir
            }
            ttsTarget = SherpaTts("$dir/model.onnx", "$dir/tokens.txt", dataDir = p.espeakDir)
            ttsLang = lang
        }
        val t = translator ?: TranslationEngine(p.translationModel).also { translator = it }
        t.ensureLoaded()
    }

    private fun outputMode(): OutputMode {
        val am = context.getSystemService(AudioManager::class.java)!!
        val headset = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in HEADSETS }
        return if (headset) OutputMode.HEADSET else OutputMode.SPEAKER
    }

    private suspend fun converse(s: Int, lang: TargetLang, silenceSeconds: Float) {
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT, maxOf(size, FRAME * 4 * 2)
        )
        try {
            while (coroutineContext.isActive) {
                post(s) { onState(EngineState.LISTENING) }
                rec.startRecording()
                val utterance = listen(rec, silenceSeconds)
                // The microphone stays off until the translation has been spoken.
                rec.stop()
                post(s) { onState(EngineState.PROCESSING) }
                val heard = asr!!.recognize(utterance)
                if (heard.text.isEmpty()) continue
                post(s) { onCurrentText(heard.text) }
                val fromZh = heard.lang == "zh"
                val translated = translator!!.translate(heard.text, if (fromZh) lang.code else "zh")
                post(s) {
                    onCurrentText(translated)
                    onTranscript(heard.text, translated)
                    onState(EngineState.SPEAKING)
                }
                play((if (fromZh) ttsTarget else ttsZh)!!.synthesize(translated))
            }
        } finally {
            rec.release()
        }
    }

    /** Reads frames until speech has been followed by silenceSeconds of silence. */
    private suspend fun listen(rec: AudioRecord, silenceSeconds: Float): FloatArray {
        val quietNeeded = (silenceSeconds * RATE / FRAME).roundToInt()
        val frames = ArrayList<FloatArray>()
        val buf = FloatArray(FRAME)
        var quiet = 0
        while (quiet < quietNeeded || frames.isEmpty()) {
            coroutineContext.ensureActive()
            val n = rec.read(buf, 0, FRAME, AudioRecord.READ_BLOCKING)
            if (n < 0) throw IOException("microphone read failed: $n")
            if (n == 0) continue
            var sum = 0.0
            for (i in 0 until n) sum += buf[i] * buf[i]
            if (sqrt(sum / n) > SPEECH_LEVEL) {
                quiet = 0
            } else {
                if (frames.isEmpty()) continue
                quiet++
            }
            frames += buf.copyOf(n)
        }
        val out = FloatArray(frames.sumOf { it.size })
        var at = 0
        for (f in frames) { f.copyInto(out, at); at += f.size }
        return out
    }

    /** Plays the samples to their end as 16-bit PCM. */
    private suspend fun play(audio: SherpaTts.GeneratedAudio) {
        val pcm = ByteBuffer.allocate(audio.samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (x in audio.samples) pcm.putShort((x.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        val bytes = pcm.array()
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(audio.sampleRate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        try {
            track.play()
            var off = 0
            while (off < bytes.size) {
                coroutineContext.ensureActive()
                val n = track.write(bytes, off, bytes.size - off)
                if (n <= 0) break
                off += n
            }
            // stop() lets what was written play out; wait for it before the microphone opens.
            track.stop()
            val left = audio.samples.size - track.playbackHeadPosition
            if (left > 0) delay(left * 1000L / audio.sampleRate)
        } finally {
            track.release()
        }
    }
}
