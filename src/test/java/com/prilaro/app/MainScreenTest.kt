/*
 * Checks the main screen's views and texts right after launch, that the silence label follows its
 * bar, and that every field of the R class resolves to a resource with the same type and name.
 */
package com.prilaro.app

import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun screenOpensWithItsViewsAndTexts() {
        val a = launch().get()
        val spinner = a.findViewById<Spinner>(R.id.spinnerLangTo)
        assertEquals(listOf("德语 (Deutsch)", "英语 (English)", "意大利语 (Italiano)"),
            (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        // Progress 10 reads 1.5 s, 0 reads 0.5 s and 20 reads 2.5 s, so each step of the bar is
        // 0.1 s above a 0.5 s floor.
        assertEquals(10, a.findViewById<SeekBar>(R.id.seekSilence).progress)
        assertEquals("静音判定：1.5 秒", a.findViewById<TextView>(R.id.tvSilence).text.toString())
        assertEquals(a.getString(R.string.status_idle), a.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals(a.getString(R.string.mode_speaker), a.findViewById<TextView>(R.id.tvMode).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvTranscriptHint).visibility)
        assertEquals(a.getString(R.string.btn_start), a.toggle().text.toString())
    }

    @Test
    fun silenceLabelFollowsTheBar() {
        val a = launch().get()
        val bar = a.findViewById<SeekBar>(R.id.seekSilence)
        val label = a.findViewById<TextView>(R.id.tvSilence)
        bar.progress = 0
        assertEquals("静音判定：0.5 秒", label.text.toString())
        bar.progress = 20
        assertEquals("静音判定：2.5 秒", label.text.toString())
    }

    @Test
    fun everyFieldOfTheCommittedRResolves() {
        val res = launch().get().resources
        // Walks each nested class of R by reflection. getInt(null) reads the static resource id.
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(type.simpleName, res.getResourceTypeName(id))
                // A dot in a resource name appears as an underscore in its R field, so the entry
                // name is mapped before the two are compared.
                assertEquals(field.name, res.getResourceEntryName(id).replace('.', '_'))
            }
        }
    }
}
