/*
 * What the tests share: the app started as its host starts it, an activation stored the way
 * LicenseManager.activate stores it, the main looper run while background work goes on, dialogs.
 */
package com.prilaro.app

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.widget.Button
import com.prilaro.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.ServerSocket

fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

fun storeActivation(type: Int, at: Long = System.currentTimeMillis()) {
    RuntimeEnvironment.getApplication().getSharedPreferences("license", Context.MODE_PRIVATE).edit()
        .putString("code", "$type.test.unsigned").putInt("type", type).putLong("activated_at", at).commit()
    // ModelManager keeps the first Paths it builds; each test has its own files folder.
    ModelManager::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
}

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

fun AlertDialog.title() = shadowOf(this).title.toString()

/** A licence server address where nothing answers. */
fun deadUrl() = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/license" }

fun MainActivity.toggle(): Button = findViewById(R.id.btnToggle)

/** Taps start, confirms the download, waits until the engine is started; gives the progress dialog. */
fun MainActivity.startWithDownload(): AlertDialog {
    toggle().performClick()
    latestDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
    val progress = latestDialog()!!
    idleUntil { toggle().text == getString(R.string.btn_stop) }
    return progress
}

/** An activated app, started on first use and destroyed after the test, with the stand-in model host
 * running and the licence server out of reach. */
abstract class ActivatedAppTest {
    protected val app get() = RuntimeEnvironment.getApplication()
    protected val server = StubServer.start()
    private val controller by lazy { launch() }
    protected val a get() = controller.get()

    @Before
    fun activated() {
        storeActivation(3)
        System.setProperty("prilaro.license.url", deadUrl())
    }

    @After
    fun close() {
        controller.destroy()
        server.stop(0)
    }
}
