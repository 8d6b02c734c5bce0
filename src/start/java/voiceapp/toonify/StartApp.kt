package voiceapp.toonify

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import transformserver.TransformServer
import voiceapp.toonify.control.activity.MainActivity
import java.io.File

/**
 * The start: Robolectric is the app's host here. This starts the stand-in transform server of
 * stubs/ on port 8765, where the shipped remote-config defaults point, launches the launcher
 * activity, lets the start-up work finish, prints the texts of the screen it shows and, where
 * Robolectric's native graphics load, writes that screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // On Android java.io.tmpdir is the app's cache directory, which the FileProvider serves.
        System.setProperty("java.io.tmpdir", app.cacheDir.absolutePath)
        val server = TransformServer(8765, File("stubs/storage")).apply { start() }
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(50) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            val screen = activity.window.decorView
            println("The app shows:")
            printTexts(screen)
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
                val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                screen.draw(Canvas(bitmap))
                File("target/start-screen.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                println("The screen is written to target/start-screen.png")
            }
        } finally {
            server.stop()
        }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
