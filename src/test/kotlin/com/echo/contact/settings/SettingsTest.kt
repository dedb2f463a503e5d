/*
 * Drives the settings screen of LiteMainActivity through Compose semantics. It checks that each
 * choice is saved in AppPrefs, reaches the recorder or MeetingMicService, and shows again when the
 * screen is reopened. A rule ordered before the compose rule saves a pairing, so the activity
 * starts paired. device builds AudioDeviceInfo objects with a chosen id and direction by
 * reflection. The shadow AudioRecord source fills every read with a constant loud sample, so the
 * level meter moves.
 */
package com.echo.contact.settings

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.echo.contact.data.PairStore
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.MeetingMicService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** An audio device as the host reports it (Robolectric's builder gives every device id 0 and no role). */
fun device(type: Int, id: Int, sink: Boolean = false): AudioDeviceInfo =
    AudioDeviceInfoBuilder.newBuilder().setType(type).build().also { d ->
        val port = ReflectionHelpers.getField<Any>(d, "mPort")
        // Writes the id into the port's handle, where the builder leaves 0. The picker test reads
        // it back through preferredDevice.id.
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        // These are the audio port role values: 1 is a source (input) and 2 is a sink (output).
        // SharedCallsTest passes sink = true for an output device.
        ReflectionHelpers.setField(port, "mRole", if (sink) 2 else 1)
    }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Order 0 runs before the order-1 compose rule launches the activity, so the activity finds a
     * saved pairing.
     */
    @get:Rule(order = 0)
    val paired = object : ExternalResource() {
        override fun before() = PairStore.save(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9", "tok", "会议室手机")
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<LiteMainActivity>()

    /**
     * The last AudioRecord the shadow created, stored by feedSamples so a test can read its
     * preferred device.
     */
    private var record: AudioRecord? = null

    /**
     * Puts the same input list on both the activity's and the application's AudioManager, so
     * either context sees the same devices.
     */
    private fun inputs(vararg d: AudioDeviceInfo) = listOf(rule.activity, app).forEach {
        shadowOf(it.getSystemService(AudioManager::class.java)).setInputDevices(d.toList())
    }

    /** The host's microphone: every read fills the frame with a loud constant sample. */
    private fun feedSamples() = ShadowAudioRecord.setSourceProvider { ar ->
        record = ar
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Fills the whole requested range and reports all n samples read, so reads never
                // come up short.
                a.fill(8000, off, off + n); return n
            }
        }
    }

    private fun open() = rule.onNodeWithText("设置").performClick()
    private fun back() = rule.onNodeWithText("返回").performClick()
    /**
     * Picks a slider by the end of its range, since the screen has several; 24 is gain and 600 is
     * segment length. The SetProgress check excludes read-only progress bars such as the level
     * meter.
     */
    private fun slider(max: Float) = SemanticsMatcher("slider to $max") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.range?.endInclusive == max &&
            it.config.contains(SemanticsActions.SetProgress)
    }
    /**
     * The i-th toggleable node in tree order.
     */
    private fun switch(i: Int) = rule.onAllNodes(isToggleable())[i]
    private fun waitFor(text: String) = rule.waitUntil(3_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The level meter runs up to 1f; any current value above 0 means samples arrived.
     */
    private fun levelMoved() = rule.onAllNodes(SemanticsMatcher("level > 0") {
        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let { r -> r.range.endInclusive == 1f && r.current > 0f } == true
    }).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pickMicrophoneSavesItAndTheRecorderUsesIt() {
        // USB device with id 1 and wired headset with id 7.
        inputs(device(AudioDeviceInfo.TYPE_USB_DEVICE, 1), device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 7))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedSamples()
        open()
        rule.onNodeWithText("当前麦克风：跟随系统").assertExists()
        rule.onNodeWithText("选择麦克风").performClick()
        rule.onNodeWithText("跟随系统").assertExists()
        rule.onNodeWithText("USB 设备").assertExists()
        rule.onNodeWithText("有线耳机").performClick()
        rule.onNodeWithText("当前麦克风：有线耳机").assertExists()
        // The saved id is the headset's id from the device helper.
        assertEquals(7, AppPrefs.inputDeviceId(app))
        rule.onNodeWithText("试录 4 秒").performClick()
        // Waits until the AudioRecord captured by feedSamples has a preferred device.
        rule.waitUntil(3_000) { record?.preferredDevice != null }
        assertEquals(7, record!!.preferredDevice!!.id)

        // An empty input list. Reopening the screen rebuilds the picker, which then shows its
        // empty message.
        inputs()
        back(); open()
        rule.onNodeWithText("选择麦克风").performClick()
        rule.onNodeWithText("现在看不到可用麦克风").assertExists()
    }

    @Test
    fun gainSliderShowsAndSavesTheChosenDb() {
        open()
        // Sets the gain slider, whose range ends at 24, to 12.
        rule.onNode(slider(24f)).performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        rule.onNodeWithText("麦克风增益：一般不用调整：12 dB").assertExists()
        assertEquals(12, AppPrefs.micGainDb(app))
    }

    @Test
    fun micTestMovesTheLevelThenStopsAndAskingRefusedShowsToast() {
        open()
        rule.onNodeWithText("试录 4 秒").performClick()
        // The first tap asks for the microphone permission. The test answers with a denial
        // directly, which must produce the toast.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.waitForIdle()
        assertEquals("没有麦克风权限", ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        feedSamples()
        rule.onNodeWithText("试录 4 秒").performClick()
        rule.waitUntil(3_000) { levelMoved() }
        rule.onNodeWithText("正在录制 4 秒…").assertExists()
        // Moves the compose clock 4.1 s, just past the 4 s test recording, so the button label
        // comes back.
        rule.mainClock.advanceTimeBy(4_100)
        rule.onNodeWithText("试录 4 秒").assertExists()
    }

    @Test
    fun uploadSettingsAreSavedShownAgainAndReachTheService() {
        open()
        // Switch 0 starts on and switch 1 starts off; both are flipped, then checked again after
        // reopening.
        switch(0).assertIsOn().performClick()
        switch(1).assertIsOff().performClick()
        // 300 s reaches the service state at once and is shown as 5 minutes after reopening.
        rule.onNode(slider(600f)).performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        assertEquals(300, MeetingMicService.state.value.segmentSeconds)
        back(); open()
        switch(0).assertIsOff()
        switch(1).assertIsOn()
        rule.onNodeWithText("每 5 分钟切一段").assertExists()
        assertEquals(300, AppPrefs.segmentSeconds(app))
    }

    @Test
    fun unpairAsksFirstRepairOpensPairScreenAboutShowsVersion() {
        open()
        rule.onNodeWithText("Echo Contact · 1.2-lite").assertExists()
        // The name saved by the order-0 rule; waitFor polls for up to 3 s.
        waitFor("这台设备：会议室手机")
        rule.onNodeWithText("解绑并回到配置界面").performClick()
        rule.onNodeWithText("解绑这台设备？").assertExists()
        // Confirming the dialog clears the pairing, so the screen shows the unconfigured state.
        rule.onNodeWithText("解绑").performClick()
        waitFor("这台设备：未配置")
        assertFalse(PairStore.isPaired(app))
        rule.onNodeWithText("连接配置码").performClick()
        rule.onNodeWithText("连接电脑").assertExists()
    }
}
