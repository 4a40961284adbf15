/*
 * Covers a first start with no models present. The download is confirmed with a size estimate and
 * fetched from the server that ActivatedAppTest runs, after which the engine listens. Further
 * tests check that a failed download leaves no file, that closing the screen mid-download shows no
 * error, that each target language fetches only its own voice, and that a denied microphone keeps
 * the screen idle.
 */
package com.prilaro.app

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModelsTest : ActivatedAppTest() {

    private fun granted() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun missingModelsAreConfirmedDownloadedAndTheEngineStarts() {
        granted()
        a.toggle().performClick()
        // The estimate adds the core files, the German voice files and 17 MiB more, in bytes, then
        // divides down to whole MiB.
        val mib = (ModelCatalog.core.sumOf { it.size } + ModelCatalog.filesForLang("de").sumOf { it.size } +
            17L * 1024 * 1024) / (1024 * 1024)
        assertTrue(shadowOf(latestDialog()!!).message.toString().contains("$mib MiB"))

        val progress = a.startWithDownload()
        assertEquals(a.getString(R.string.downloading_title), progress.title())
        val text = (shadowOf(progress).view as LinearLayout).getChildAt(0) as TextView
        // The label shows the last file's name, its place among the two voice files and 100%.
        assertEquals("语音词表 (de)（2/2）100%", text.text.toString())
        assertTrue(ModelManager.isReady(a, "de"))
        // The eSpeak folder has been unpacked from its archive under the directory that ensure
        // reports.
        assertEquals("stand-in for the eSpeak phoneme table",
            File(ModelManager.ensure(a).espeakDir, "phontab").readText().trim())
        idleUntil { a.findViewById<TextView>(R.id.tvStatus).text == a.getString(R.string.status_listening) }
    }

    @Test
    fun aFailedDownloadShowsTheErrorAndLeavesNoFile() {
        granted()
        // Every model URL now points where the server returns an error, so fetch throws on the
        // first response code.
        System.setProperty("prilaro.models.url", "http://127.0.0.1:${server.address.port}/missing/")
        a.toggle().performClick()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { latestDialog()!!.title() == a.getString(R.string.download_failed_title) }
        assertTrue(a.toggle().isEnabled)
        // fetch deletes its .part file in finally and nothing was renamed, so the models folder
        // stays empty.
        assertEquals(0, File(a.filesDir, "models").list()!!.size)
    }

    @Test
    fun closingDuringADownloadShowsNoError() {
        granted()
        // A separate activity, so it can be destroyed while its own download runs.
        val closing = launch()
        closing.get().toggle().performClick()
        latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        closing.destroy()
        Thread.sleep(500)
        idle()
        // The interrupted download must not raise the failure dialog, so the progress dialog stays
        // the latest one.
        assertEquals(app.getString(R.string.downloading_title), latestDialog()!!.title())
    }

    @Test
    fun eachLanguageFetchesItsOwnVoice() {
        granted()
        val spinner = a.findViewById<Spinner>(R.id.spinnerLangTo)
        // Spinner positions follow its order: German, English, Italian.
        for ((position, code) in listOf(0 to "de", 1 to "en", 2 to "it")) {
            spinner.setSelection(position)
            a.startWithDownload()
            assertTrue(ModelManager.missingLangTts(a, code).isEmpty())
            // Languages later in the list are still missing, so each start fetched only the chosen
            // voice.
            listOf("de", "en", "it").drop(position + 1).forEach { assertTrue(ModelManager.missingLangTts(a, it).isNotEmpty()) }
            // Stops the engine before the next language is picked.
            a.toggle().performClick()
        }
    }

    @Test
    fun withoutTheMicrophoneItAsksAndADenialStaysIdle() {
        a.toggle().performClick()
        val request = shadowOf(a).lastRequestedPermission
        // Both permissions are asked for in one request.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT),
            request.requestedPermissions.toList())
        // Denying both keeps the screen idle, and no download dialog appears.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(2) { PackageManager.PERMISSION_DENIED })
        idle()
        assertEquals(a.getString(R.string.status_idle), a.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertTrue(latestDialog() == null)
    }
}
