/*
 * Checks the licence flow at launch through the activation dialog, the stored preferences and the
 * licence server. enter types a code into the current activation dialog, confirms it and returns
 * whichever dialog is shown next. storeActivation writes the preferences directly, so a test can
 * begin with an expired, permanent or blocked card without a signed code.
 */
package com.prilaro.app

import android.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import com.prilaro.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class LicenseTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun enter(code: String): AlertDialog {
        val dialog = latestDialog()!!
        assertEquals(app.getString(R.string.activate_title), dialog.title())
        (shadowOf(dialog).view as EditText).setText(code)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return latestDialog()!!
    }

    @Test
    fun activationRefusesCardsTheIssuerDidNotSign() {
        val a = launch().get()
        val first = latestDialog()!!
        // An empty code is not refused. The activation dialog comes back as a new dialog.
        val again = enter("")
        assertNotSame(first, again)
        assertEquals(app.getString(R.string.activate_title), again.title())

        // With no dot, validate finds no type and returns 0, so the failure dialog is shown.
        assertEquals(app.getString(R.string.activate_fail_title), enter("not-a-card").title())

        // A well-formed type 2 card signed with a freshly generated key. The format and type pass,
        // and only verification against the issuer's key fails.
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(other.private); update("2.0001".toByteArray()) }.sign()
        a.toggle().performClick()
        assertEquals(app.getString(R.string.activate_fail_title),
            enter("2.0001." + Base64.getUrlEncoder().encodeToString(sig)).title())
        // A refused card must leave nothing stored.
        assertFalse(LicenseManager.isActivated(a))

        a.toggle().performClick()
        // Cancelling the activation dialog leaves the screen idle.
        latestDialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.status_idle), a.findViewById<TextView>(R.id.tvStatus).text.toString())
    }

    @Test
    fun anExpiredActivationIsClearedAndAskedAgain() {
        // Type 1 lasts 30 days, so an activation 31 days back is expired. The launch is expected
        // to clear it and ask for a card again.
        storeActivation(1, System.currentTimeMillis() - 31L * 24 * 3600 * 1000)
        val a = launch().get()
        assertFalse(LicenseManager.isActivated(a))
        assertEquals(app.getString(R.string.activate_title), latestDialog()!!.title())
        // Type 3 has no duration, so even activation time 0 never expires.
        storeActivation(3, 0L)
        assertFalse(LicenseManager.isExpired(a))
    }

    @Test
    fun aBlockedCardIsToldAndAnUnreachableServerIsNoBlock() {
        // With the licence server answering, the stored card is reported as blocked. The check
        // runs in the background, so the test polls for the dialog.
        val server = StubServer.start()
        storeActivation(3)
        launch()
        idleUntil { latestDialog() != null }
        assertEquals(app.getString(R.string.blocked_title), latestDialog()!!.title())
        server.stop(0)

        ShadowAlertDialog.reset()
        // A port that was opened and closed at once refuses the connection. checkBlocked turns the
        // IOException into "not blocked", so no dialog is expected.
        System.setProperty("prilaro.license.url", deadUrl())
        launch()
        // Lets the background check fail before the main looper runs its result.
        Thread.sleep(500)
        idle()
        assertNull(latestDialog())
    }
}
