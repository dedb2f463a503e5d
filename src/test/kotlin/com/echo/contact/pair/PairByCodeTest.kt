/*
 * Pairs through the pair screen by typing the stub server's address and a six-digit code; StubRule
 * leaves the phone unpaired. One test enters a wrong code and then the right one. The other uses
 * the refresh button as a connection check and asserts the messages for a reachable address, a
 * plain http LAN address and a blank field.
 */
package com.echo.contact.pair

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.echo.contact.lite.LiteMainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 3, jobs 1 and 2: pairing by address + code, and the connection check, on the pair screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class PairByCodeTest {
    @get:Rule(order = 0)
    val stub = StubRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<LiteMainActivity>()

    /**
     * Opens the pair screen from home and replaces the address field, which is found by its label
     * text.
     */
    private fun openPairScreen(address: String) {
        rule.onNodeWithText("未配对，点这里配对").performClick()
        rule.onNodeWithText("ECHO 电脑地址").performTextReplacement(address)
    }

    @Test
    fun pairsByAddressAndCode() {
        openPairScreen(stub.server.baseUrl)
        // The connect button stays disabled while the code field is empty.
        rule.onNodeWithText("连接电脑").assertIsNotEnabled()

        // 000000 is not the server's code, so the claim is refused and the scan option stays on
        // screen.
        rule.onNodeWithText("配对码").performTextReplacement("000000")
        rule.onNodeWithText("连接电脑").assertIsEnabled().performClick()
        rule.waitForText("配对码不对：请核对电脑上显示的 6 位配对码")
        rule.onNodeWithText("扫描桌面端二维码").assertExists()

        rule.onNodeWithText("配对码").performTextReplacement(stub.server.pairingCode)
        rule.onNodeWithText("连接电脑").performClick()
        rule.waitForText("已连接：127.0.0.1")
    }

    @Test
    fun connectionCheckShowsCodeOrAddressProblem() {
        openPairScreen(stub.server.baseUrl)
        rule.onNodeWithText("刷新").performClick()
        // A reachable server reports status 200.
        rule.waitForText("200")

        // A LAN address over plain http gets the https hint instead of a status.
        rule.onNodeWithText("ECHO 电脑地址").performTextReplacement("http://192.168.1.5:8970")
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("局域网必须用 https：请把 http:// 改成 https://", substring = true)

        // A single space counts as empty, so the check asks for an address first.
        rule.onNodeWithText("ECHO 电脑地址").performTextReplacement(" ")
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("请先填写后端地址")
    }
}
