/*
 * The start, not a test: runs the app as its host does, MainActivity set up under Robolectric, with
 * the stand-in servers running and the settings pointed at them, and leaves a picture of the screen
 * in target/screen.png. `mvn -B test -Dtest=Start` runs it; `mvn test` leaves it out.
 */
package com.prilaro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import com.prilaro.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = StubServer.start()
        val screen = launch().get().window.decorView
        idle()
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop(0)
    }
}
