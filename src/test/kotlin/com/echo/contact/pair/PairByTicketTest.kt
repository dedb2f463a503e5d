/*
 * Pairs by scanning the desktop's QR ticket against an https stub server, feeding the ticket JSON
 * through the scan helper instead of a camera. The tests cover a claim that succeeds and then
 * lists the seeded meeting, a certificate that does not match the ticket's pin, and a refused
 * secret. ticketWith edits one field of the server's own ticket, so each failure differs from a
 * valid ticket in that field only.
 */
package com.echo.contact.pair

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.echo.contact.data.TlsPin
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.ui.PairUiState
import com.echo.contact.ui.PairViewModel
import com.google.gson.JsonParser
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import stub.echo.EchoStubServer

/**
 * Issue 4, jobs 1, 3 and 4: pairing by the desktop's QR ticket over pinned https. That later requests
 * go sealed through api/e2e is not asserted: E2EInterceptor's base path rests on a hidden value.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PairByTicketTest {
    /**
     * The https stub also holds one meeting, so a finished pairing shows up as the list loading
     * it.
     */
    @get:Rule(order = 0)
    val stub = StubRule(https = true) { meeting(it, 1, """{"title":"周会","startedAt":"2025-03-01T09:30:00","status":"done"}""") }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<LiteMainActivity>()

    /**
     * Parses the ticket JSON, adds or overwrites one string property, and serialises it back.
     */
    private fun ticketWith(ticket: String, key: String, value: String) =
        JsonParser.parseString(ticket).asJsonObject.apply { addProperty(key, value) }.toString()

    @Test
    fun pairsByScannedTicketOverPinnedHttps() {
        rule.onNodeWithText("未配对，点这里配对").performClick()
        rule.scan(stub.server.ticket)
        rule.waitForText("已连接：127.0.0.1")
        rule.waitForText("周会")
    }

    @Test
    fun otherCertificateFailsWithPinMessageAndNoPlainFallback() {
        // A second https server with its own certificate. Its ticket is given the first server's
        // pin, so the TLS check must reject the second server's certificate.
        val other = EchoStubServer.start(0, Files.createTempDirectory("echo-other").toFile(), https = true)
        try {
            rule.onNodeWithText("未配对，点这里配对").performClick()
            rule.scan(ticketWith(other.ticket, "localTlsPin", stub.server.tlsPin))
            rule.waitForText(TlsPin.CHANGED_MESSAGE)
            // Both counters at zero show that no request, plain or sealed, reached the other
            // server, so a pin failure does not fall back.
            assertEquals(0, other.counters.plain() + other.counters.sealed())
        } finally {
            other.stop()
        }
    }

    @Test
    fun refusedSecretShowsServerReasonAndEmptyTextIsRefused() {
        rule.onNodeWithText("未配对，点这里配对").performClick()
        // With a wrong secret, the server's refusal reason is shown and the screen still offers
        // scanning.
        rule.scan(ticketWith(stub.server.ticket, "secret", "not-the-secret"))
        rule.waitForText("配对二维码校验不通过：秘密不对，请重新扫描电脑上的二维码")
        rule.onNodeWithText("扫描桌面端二维码").assertExists()

        // The pair screen hands no blank scan to the view model; the view model refuses one itself.
        val vm = PairViewModel(RuntimeEnvironment.getApplication())
        // For a whitespace-only ticket, the Error state can be read right after the call, with no
        // looper idling in between.
        vm.claimV2("  ", "", "测试手机")
        assertEquals(PairUiState.Error("二维码内容为空"), vm.state.value)
    }
}
