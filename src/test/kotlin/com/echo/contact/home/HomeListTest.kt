/*
 * Checks the home list of LiteMainActivity against a stub server that is seeded with two meetings
 * and paired by code before launch. It covers titles, the time and duration lines, status labels
 * including the transcription percent, pull-to-refresh picking up a meeting added on disk, opening
 * detail, and unbinding through settings. The qualifier gives the list a tall window.
 */
package com.echo.contact.home

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.pair.StubRule
import com.echo.contact.pair.meeting
import com.echo.contact.pair.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Issue 3, jobs 3 and 4: the home list from the stand-in's store, and unbinding from settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeListTest {
    /**
     * Meeting 2 is transcribing, and its transcribe.json at 42 percent becomes the status label on
     * home.
     */
    @get:Rule(order = 0)
    val stub = StubRule(pair = "code") { dir ->
        meeting(dir, 1, """{"title":"周会","startedAt":"2025-03-01T09:30:00","durationSeconds":2700,"status":"done"}""",
            "transcript.txt" to "大家好，开始开会。")
        meeting(dir, 2, """{"title":"客户访谈","startedAt":"2025-03-02T14:00:00","durationSeconds":65,"status":"transcribing"}""",
            "transcribe.json" to """{"percent":42}""")
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<LiteMainActivity>()

    @Test
    fun listsMeetingsRefreshesAndOpensDetail() {
        rule.waitForText("客户访谈")
        rule.onNodeWithText("周会").assertExists()
        // Durations show as minutes and seconds: 2700 s gives 45:00 and 65 s gives 01:05.
        rule.onNodeWithText("2025-03-01 09:30 · 45:00").assertExists()
        rule.onNodeWithText("已完成").assertExists()
        rule.onNodeWithText("2025-03-02 14:00 · 01:05").assertExists()
        rule.onNodeWithText("转写中 42%").assertExists()

        meeting(stub.server.dataDir, 3, """{"title":"补录","startedAt":"2025-03-03T08:00:00","status":"done"}""")
        // Swipes down across the whole scrollable list to trigger refresh. Meeting 3 was written
        // after the first load, so it can only appear through a reload.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top, endY = bottom) }
        rule.waitForText("补录")

        rule.onNodeWithText("周会").performClick()
        rule.waitForText("大家好，开始开会。")
        rule.onNodeWithText("分享").assertExists()
    }

    @Test
    fun unbindFromSettingsReturnsHomeUnpaired() {
        // Home first shows the paired host. Unbinding goes through settings and a confirm, after
        // which settings shows the device unconfigured and home shows the unpaired prompt.
        rule.waitForText("已连接：127.0.0.1")
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("解绑并回到配置界面").performClick()
        rule.onNodeWithText("解绑").performClick()
        rule.waitForText("这台设备：未配置")
        rule.onNodeWithText("返回").performClick()
        rule.waitForText("未配对，点这里配对")
    }
}
