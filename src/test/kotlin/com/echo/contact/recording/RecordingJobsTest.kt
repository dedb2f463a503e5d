/*
 * Runs the recording flow in LiteMainActivity with a synthetic microphone and a hand-driven
 * MeetingMicService. It covers: starting needs pairing and the microphone permission, a service
 * that never starts times out, a full record-pause-upload lands in the stub server's store, and
 * back during recording offers to keep or stop. ShadowAudioRecord reads a 440 Hz tone only as far
 * as budget allows, so record controls exactly how many samples exist. Every wait also delivers
 * pending service intents through MicServiceHost.
 */
package com.echo.contact.recording

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.echo.contact.data.PairStore
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.pair.MicServiceHost
import com.echo.contact.pair.pairByCode
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.MicState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import stub.echo.EchoStubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class RecordingJobsTest {
    /**
     * An empty compose rule, because each test launches the activity itself through
     * ActivityScenario after setting up pairing.
     */
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by pairWithStandIn; down stops it when present.
     */
    private var server: EchoStubServer? = null
    private val host = MicServiceHost()
    private lateinit var scenario: ActivityScenario<LiteMainActivity>

    /** The host's microphone: a 440 Hz tone, [budget] samples at a time (nothing more until the test adds). */
    private val budget = AtomicInteger()
    @Volatile private var fed = 0
    /**
     * Sample i of a 440 Hz sine at 16000 samples per second with amplitude 8000; for example, i =
     * 0 gives 0.
     */
    private fun tone(i: Int) = (sin(2 * Math.PI * 440 * i / 16000) * 8000).toInt().toShort()

    @Before
    fun host() {
        // Resets the service's shared state, which otherwise carries over from the previous test.
        MeetingMicService._state.value = MicState()
        PairStore.clear(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Hands out at most the remaining budget and subtracts it. With a budget of 0 it
                 * returns no samples, so recording stalls until record adds more.
                 */
                override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                    val k = minOf(n, budget.get()).also { budget.addAndGet(-it) }
                    for (j in 0 until k) a[off + j] = tone(fed++)
                    return k
                }
            }
        }
    }

    @After
    fun down() {
        // If a test leaves recording on, this sends a stop, delivers it and waits until the
        // service reports inactive.
        if (mic().active) MeetingMicService.stop(app).also { deliver() }.also { until { !mic().active } }
        server?.stop()
    }

    private fun pairWithStandIn(): EchoStubServer {
        val s = EchoStubServer.start(0, tmp.newFolder("echo")).also { server = it }
        pairByCode(s)
        return s
    }

    private fun launch() {
        scenario = ActivityScenario.launch(LiteMainActivity::class.java)
    }

    private fun deliver() = host.deliver()
    private fun mic() = MeetingMicService.state.value
    /**
     * Every poll delivers started service intents first, so a start or stop the app requested is
     * handled while the test waits.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(20_000) { deliver(); what() }
    private fun shows(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { deliver() }
    /**
     * Samples fed so far, summed over all record calls.
     */
    private var total = 0
    /** Taps 开始录音 once home shows the paired address (the pair state is read after launch). */
    private fun startFromHome() { shows("：127.0.0.1"); click("开始录音") }
    /**
     * Adds seconds × 16000 samples and waits until elapsed time reaches total / 16000; for
     * example, record(20) then record(15) waits for 20 s and then 35 s.
     */
    private fun record(seconds: Int) {
        total += seconds * 16000
        budget.addAndGet(seconds * 16000)
        until { mic().elapsedSeconds >= total / 16000.0 }
    }

    @Test
    fun startNeedsPairingAndTheMicrophone() {
        launch()
        click("开始录音")
        shows("先在电脑上配对，再开始录音")
        shows("连接电脑")
        scenario.close()
        // The activity is relaunched after this save so that home reads the new pair state.
        PairStore.save(app, "http://127.0.0.1:9", "tok", "phone")
        launch()
        startFromHome()
        // Denies the single RECORD_AUDIO request by calling the activity's result callback
        // directly.
        scenario.onActivity {
            val asked = shadowOf(it).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
            it.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        shows("需要麦克风权限才能开始录音")
        assertEquals(false, mic().active)
    }

    @Test
    fun aServiceThatNeverStartsTimesOutAgainAfterRetry() {
        pairWithStandIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        shows("：127.0.0.1")
        rule.onNodeWithText("开始录音").performClick()
        // These clicks bypass click, so no intent is delivered and the service never runs. Each 9
        // s clock advance brings up the not-started message, and doing it twice shows that retry
        // times out again.
        repeat(2) {
            rule.mainClock.advanceTimeBy(9_000)
            rule.waitUntil(5_000) { rule.onAllNodesWithText("录音服务没有启动", substring = true).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText("重试").performClick()
        }
        assertEquals(false, mic().active)
    }

    @Test
    fun recordsPausesAndUploadsAMeeting() {
        val s = pairWithStandIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With 15 s segments, 35 s of recording splits into 15, 15 and 5.
        AppPrefs.saveSegmentSeconds(app, 15)
        launch()
        startFromHome()
        record(20)
        // At 20 s, the current segment is 5 s into its 15 s.
        shows("00:20"); shows("本段 00:05 / 00:15")
        // Matches a progress bar whose current value is above 0.1. The tone keeps it up while
        // recording, and it must disappear while paused.
        val level = SemanticsMatcher("level > 0") { (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0.1f }
        rule.onNode(level).assertExists()
        click("暂停")
        until { mic().paused }
        shows("已暂停"); rule.onNode(level).assertDoesNotExist()
        click("继续")
        until { !mic().paused }
        record(15)
        click("结束并上传")
        shows("音频已全部传给电脑")
        // Upload finishes asynchronously, so the test waits until the server's single meeting has
        // status stopped.
        until { s.store.all().single().status == "stopped" }
        val m = s.store.all().single()
        assertEquals(1, m.pauses!!.size)
        assertEquals(listOf(15.0, 15.0, 5.0), m.segs().map { it.duration })
        // Skips the 44-byte header of each segment and reads 16-bit little-endian samples. Joined
        // together, they must equal tone(0) up to 35 × 16000, so no sample was lost or repeated
        // across segments or the pause.
        val pcm = m.segs().flatMap { seg ->
            val b = ByteBuffer.wrap(File(s.store.folder(m.id), seg.file).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("RIFF", String(b.array(), 0, 4))
            (44 until b.limit() step 2).map { b.getShort(it) }
        }
        assertEquals((0 until 35 * 16000).map(::tone), pcm)
        shows(m.name!!)
        rule.onNodeWithText("开始录音").assertExists()
    }

    @Test
    fun backKeyAsksThenKeepsOrStops() {
        val s = pairWithStandIn()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        startFromHome()
        record(2)
        shows("结束并上传")
        // Back while recording asks first. Keeping recording returns home to a recording banner,
        // while stop-and-keep ends the meeting.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("退出录音？")
        click("继续录音")
        shows("正在录音 · 进入录音页")
        record(1)
        assertEquals(true, mic().active)
        click("正在录音 · 进入录音页")
        shows("结束并上传")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        shows("退出录音？")
        click("结束并保留")
        until { s.store.all().singleOrNull()?.status == "stopped" }
        // The 2 s and 1 s recorded make a single 3 s segment, which stays under the segment
        // length.
        assertEquals(listOf(3.0), s.store.all().single().segs().map { it.duration })
        assertEquals(false, mic().active)
    }
}
