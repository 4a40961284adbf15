/*
 * Drives MainActivity through whole conversations under Robolectric. speak feeds the shadow
 * microphone with synthesized phrases, and startWithDownload confirms the model download and
 * starts the engine. The tests then poll the transcript rows and status text while running the
 * main looper. One test checks a Chinese phrase and an English phrase translated each way, the
 * reported states and the headset mode. The other checks that a tap ends the loop and no further
 * row is listed.
 */
package com.prilaro.app

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ConversationTest : ActivatedAppTest() {

    /**
     * Transcript text from child 1 on. Each utterance adds two rows, what was heard and its
     * translation, so two utterances give four rows.
     */
    private val rows get() = a.findViewById<LinearLayout>(R.id.llTranscript).let { l ->
        (1 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() }
    }

    /**
     * The engine records from the microphone, so the permission is granted first and the start tap
     * does not stop to ask for it.
     */
    @Before
    fun withMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** The microphone hears the phrases as the speech stand-in speaks them, each followed by 2 s of silence. */
    private fun speak(vararg phrases: String, repeat: Boolean = false) {
        val tts = SherpaTts("stubs/models/tts-zh/model.onnx", "stubs/models/tts-zh/tokens.txt")
        // Each phrase is followed by 32000 zero samples, which is 2 s at the engine's 16000 Hz
        // rate. That is longer than the 1.5 s the silence bar starts at, so every phrase closes an
        // utterance.
        val audio = phrases.flatMap { tts.synthesize(it).samples.toList() + List(32000) { 0f } }
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Fills every requested sample and returns size, so a read never comes up short. Past
            // the end it gives silence, or with repeat it starts the phrases over, so speech keeps
            // coming until the engine is stopped.
            override fun readInFloatArray(data: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) {
                    if (repeat && at == audio.size) at = 0
                    data[offset + i] = audio.getOrElse(at++) { 0f }
                }
                return size
            }
        })
    }

    @Test
    fun speechIsRecognisedTranslatedSpokenAndListedBothWays() {
        // A wired headset among the outputs makes outputMode report HEADSET, which the mode label
        // must then show.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build()))
        speak("这个多少钱？", "Thank you for your help.")
        val states = mutableListOf<String>()
        a.findViewById<TextView>(R.id.tvStatus).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Repeated equal texts are collapsed, so states holds each change of status once.
            override fun afterTextChanged(s: Editable) { if (states.lastOrNull() != "$s") states += "$s" }
        })
        a.startWithDownload()
        // Both utterances are done when the Chinese phrase has been put into German, the spinner's
        // first language, and the English one into Chinese.
        idleUntil { rows.size == 4 }
        assertEquals(listOf("我：这个多少钱？", "对方：Wie viel kostet das?", "我：Thank you for your help.", "对方：谢谢你的帮助。"), rows)
        // The first five changes are one full cycle, from loading to listening again after
        // speaking.
        assertEquals(listOf(R.string.status_loading, R.string.status_listening, R.string.status_processing,
            R.string.status_speaking, R.string.status_listening).map { a.getString(it) }, states.take(5))
        assertEquals(a.getString(R.string.mode_headset), a.findViewById<TextView>(R.id.tvMode).text.toString())
    }

    @Test
    fun aTapWhileRunningStopsTheConversation() {
        // With repeat the microphone never stays quiet for good, so only the tap can end the
        // conversation.
        speak("这个多少钱？", repeat = true)
        a.startWithDownload()
        idleUntil { rows.size == 2 }
        a.toggle().performClick()
        // Gives the cancelled job time to unwind off the main thread. Anything it still posts
        // belongs to an ended session and is dropped.
        Thread.sleep(1000)
        idle()
        assertEquals(a.getString(R.string.status_idle), a.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("", a.findViewById<TextView>(R.id.tvCurrent).text.toString())
        // An utterance under way at the tap must not reach the transcript.
        assertEquals(2, rows.size)
    }
}
