package com.miletor.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.miletor.app.host.StubbedRunner
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start: `mvn -B test -Dtest=AppStart`. Robolectric is the app's host here: the runner starts the
 * stubs/ server on 127.0.0.1 and points the default server address at it; the real MiletorApp from the
 * manifest starts, MainActivity launches, and once it settles the text on the screen (the Compose
 * semantics tree) is printed and the window saved as target/app-start.png.
 */
@RunWith(StubbedRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        println("== server: " + StubbedRunner.server.baseUrl)
        println(rule.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE))
        val window = rule.activity.window
        val bmp = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var rc = -1
        PixelCopy.request(window, bmp, { rc = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(rc == PixelCopy.SUCCESS) { "PixelCopy failed: $rc" }
        File("target/app-start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/app-start.png")
    }
}
