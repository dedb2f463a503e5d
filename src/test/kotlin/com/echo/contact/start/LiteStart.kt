package com.echo.contact.start

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.echo.contact.lite.LiteMainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.echo.EchoStubServer

/**
 * The start command (README), not a test: Robolectric hosts LiteMainActivity on a phone-sized
 * screen, the stand-in desktop server runs beside it, and the texts the screen shows are printed.
 * A screenshot is saved to target/screen.png where Robolectric's native graphics load
 * (tools/start.sh asks for them on x86_64).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LiteStart {
    @get:Rule
    val rule = createAndroidComposeRule<LiteMainActivity>()

    @Test
    fun start() {
        val server = EchoStubServer.start(0, File("target/stub-data"))
        println("== pair on the pair screen with address ${server.baseUrl} and code ${server.pairingCode}")
        rule.waitForIdle()
        println("== LiteMainActivity shows:")
        rule.screenTexts().forEach { println("  $it") }
        runCatching {
            val bmp = rule.onRoot().captureToImage().asAndroidBitmap()
            File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: target/screen.png")
        }.onFailure { println("== no screenshot here (native graphics did not load: ${it.message})") }
        server.stop()
    }
}
