/*
 * Runs LiteMainActivity against an EchoStubServer kept in a temporary folder. It records through a
 * shadow microphone that returns only as many samples as the test has budgeted, so recorded time
 * moves in exact steps. Each test stops or restarts the server, records, and checks the drafts in
 * MeetingDraftStore, the service state, and the server's store and counters. Every wait calls
 * MicServiceHost.deliver, so work handed to the service keeps moving while the test polls.
 */
package com.echo.contact.sync

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.echo.contact.data.ApiClient
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.pair.MicServiceHost
import com.echo.contact.pair.pairByCode
import com.echo.contact.service.ActiveDraft
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.AutoSyncBackoff
import com.echo.contact.service.MeetingDraftStore
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.MicState
import com.echo.contact.service.OfflinePhase
import com.echo.contact.service.autoSyncBackoff
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import stub.echo.EchoStubServer

/** Issue 6: recording while the desktop is away, and what the sync does when it is back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class OfflineSyncTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: EchoStubServer
    private var up = false
    private val host = MicServiceHost()
    /**
     * Samples the shadow microphone may still return. feed adds to it and reads take from it.
     */
    private val budget = AtomicInteger()
    private lateinit var scenario: ActivityScenario<LiteMainActivity>

    @Before
    fun host() {
        // These are static and would otherwise carry over from an earlier test in the same
        // process.
        MeetingMicService._state.value = MicState()
        autoSyncBackoff = AutoSyncBackoff()
        ActiveDraft.set(null)
        ApiClient.clearCache()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        AppPrefs.saveSegmentSeconds(app, 15)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                /**
                 * Returns at most the remaining budget and subtracts it. With a budget of 0, a
                 * read returns 0 and no audio is recorded.
                 */
                override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int =
                    minOf(n, budget.get()).also { budget.addAndGet(-it); a.fill(6000, off, off + it) }
            }
        }
        // Port 0 lets the server pick a free port. Tests that restart the server read server.port
        // first and reuse it.
        start(0)
        scenario = ActivityScenario.launch(LiteMainActivity::class.java)
    }

    @After
    fun down() {
        // Stops a recording still running and delivers once, so the service can finish stopping
        // before the server and activity close.
        if (mic().active) MeetingMicService.stop(app).also { deliver() }
        if (up) server.stop()
        scenario.close()
    }

    /** The stand-in on [port] (same folder each time); a restarted one pairs again. */
    private fun start(port: Int) {
        // Uses the same folder on every start, so a restarted server still holds the meetings
        // stored before.
        server = EchoStubServer.start(port, File(tmp.root, "echo")).also { up = true }
        pairByCode(server)
    }

    private fun stopServer() { server.stop(); up = false }

    private fun deliver() = host.deliver()
    private fun mic() = MeetingMicService.state.value
    private fun draft() = MeetingDraftStore(app).list().last()
    private fun audio(i: Int) = draft().let { MeetingDraftStore(app).audioFileOf(it.clientId, it.segments[i]) }
    /**
     * Polls for up to 30 s and delivers to the service on each poll.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(30_000) { deliver(); what() }
    private fun shows(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) {
        until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
        deliver()
    }

    /** Starts recording from home; [feed] gives the host's microphone that many more seconds. */
    private var fed = 0
    /**
     * Waits until the home screen shows the paired address before tapping start.
     */
    private fun startRecording() { fed = 0; shows("：127.0.0.1"); click("开始录音") }
    private fun feed(seconds: Int) {
        fed += seconds
        // 16,000 samples per second.
        budget.addAndGet(seconds * 16000)
        // Waits until the microphone has drained its budget and the service's elapsed time reaches
        // the total fed. The 0.001 s allows for rounding.
        until { budget.get() == 0 && mic().elapsedSeconds >= fed - 0.001 }
    }
    private fun stopRecording() {
        click("结束并上传")
        // Waits until the service is no longer active, no sync is running, and the service stopped
        // itself.
        until { !mic().active && !mic().syncBusy && host.stoppedBySelf }
    }
    private fun record(seconds: Int) { startRecording(); feed(seconds); stopRecording() }

    @Test
    fun recordedWhileTheDesktopIsDownStaysOnThePhone() {
        stopServer()
        startRecording()
        // 16 s seals one 15-second segment while 1 s stays open.
        feed(16)
        shows("待补传 1 段")
        // 35 s in all gives segments of 15, 15 and 5 s, three in total.
        feed(19)
        stopRecording()
        shows("还有 3 段在手机里")
        click("回到首页")
        shows("待补传 3 段")
        // Each file is longer than a 44-byte WAV header, so each holds audio.
        assertTrue((0..2).all { audio(it).length() > 44 })
    }

    @Test
    fun desktopBackTheHomeTickUploadsOnlyWhatIsMissing() {
        startRecording()
        feed(16)
        // While the server is up, the first segment is uploaded during recording.
        until { draft().acknowledgedSegments == 1 }
        assertEquals(1, server.counters.plain("api/meeting/segment"))
        // Keeps the port so the restarted server is at the address the phone paired with.
        val port = server.port
        stopServer()
        feed(19)
        stopRecording()
        click("回到首页")
        shows("待补传 2 段")
        start(port)
        until { draft().uploaded }
        until { rule.onAllNodesWithText("待补传", substring = true).fetchSemanticsNodes().isEmpty() }
        val m = server.store.all().single()
        assertEquals(listOf("stopped", "1, 2, 3"), listOf(m.status, m.segs().joinToString { "${it.seq}" }))
        // The restarted server received two segment uploads, segments 2 and 3. The meeting lists
        // 1, 2 and 3, so segment 1 was not sent again.
        assertEquals(2, server.counters.plain("api/meeting/segment"))
        assertTrue(draft().uploaded)
    }

    @Test
    fun wifiOnlyOnAMobileNetworkUploadsNothing() {
        AppPrefs.saveWifiOnly(app, true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val mobile = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) }
        // Makes the active network report cellular transport.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, mobile)
        startRecording()
        feed(15)
        click("现在同步")
        shows("仅 Wi-Fi 上传：当前网络不是 Wi-Fi/VPN")
        stopRecording()
        assertTrue(server.store.all().isEmpty())
        // Nothing reached the server, and the one 15 s segment is still pending.
        assertEquals(1, draft().pendingSegments)
    }

    @Test
    fun desktopRecordingAnotherMeetingIsWaitedFor() {
        // A desktop meeting is already recording on the server, so the phone's upload must wait
        // for it to end.
        server.store.start("desk-1", "pc", "2025-03-01T09:00:00", null)
        record(5)
        assertEquals(OfflinePhase.WAITING_MEETING_END, mic().syncPhase)
        val other = server.store.all().single()
        // The desktop meeting is untouched: still recording, with no segments added.
        assertEquals(listOf("desk-1", "recording", "0"), listOf(other.clientId, other.status, "${other.segs().size}"))
        assertFalse(draft().uploaded)
    }

    @Test
    fun brokenSegmentStopsTheRunThere() {
        val port = server.port
        stopServer()
        startRecording()
        feed(35)
        stopRecording()
        // Empties the second segment's file, so it cannot be sent.
        audio(1).writeBytes(ByteArray(0))
        start(port)
        click("再试一次补传")
        until { mic().syncPhase == OfflinePhase.FAILED }
        assertTrue(mic().syncNote, mic().syncNote.contains("第 2 段坏了") && mic().syncNote.contains("后面的段先别传"))
        // Only the segment before the broken one is on the server. The broken segment and the one
        // after it stay on the phone.
        assertEquals(listOf(1), server.store.all().single().segs().map { it.seq })
        assertEquals(1, draft().acknowledgedSegments)
        shows("还有 2 段在手机里")
    }

    @Test
    fun confirmedAudioIsPurgedAfterRetentionUnconfirmedIsKept() {
        record(5)
        val store = MeetingDraftStore(app)
        val confirmed = store.list().single().also { assertTrue(it.uploaded) }
        stopServer()
        record(5)
        // Backdates every draft by 30 days.
        val old = LocalDateTime.now().minusDays(30).format(MeetingDraftStore.ISO)
        // uploadedAt is set only on the uploaded draft; the other keeps an empty value.
        store.list().forEach { store.save(it.copy(startedAt = old, endedAt = old, uploadedAt = if (it.uploaded) old else "")) }
        val kept = store.list().single { !it.uploaded }.let { store.audioFileOf(it.clientId, it.segments[0]) }
        click("再试一次补传")
        // The uploaded draft is purged, while the unsent draft and its audio are kept.
        until { store.list().size == 1 }
        assertTrue(kept.isFile)
        assertFalse(store.audioFileOf(confirmed.clientId, confirmed.segments[0]).exists())
    }
}
