/*
 * Tests helpers shared by the screens. EventNotify turns a server event into a notification whose
 * tap carries a one-time token. NotificationTokenRule encodes, decodes and consumes tokens on a
 * plain map with explicit clock values. EchoTtsPlayer caches speech bytes under a MIME-based
 * extension and picks an output route. SpeechText rewrites numeric ranges for reading aloud.
 * Robolectric's notification, pending-intent, media-player and looper shadows provide the device
 * behaviour.
 */
package com.echo.contact.shared

import android.app.NotificationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.echo.contact.R
import com.echo.contact.audio.EchoTtsPlayer
import com.echo.contact.audio.TtsRoute
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.EventNotify
import com.echo.contact.service.NotificationTokenRule
import com.echo.contact.service.SpeechText
import com.echo.contact.settings.device
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SharedCallsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun notificationFromThePhoneOpensTheAppWithATokenUsedOnce() {
        // Without the Mobile origin, this event gives no summary.
        assertNull(EventNotify.summarize("meeting_transcribed", mapOf("meeting" to "周会")))
        val (title, body) = EventNotify.summarize("meeting_transcribed", mapOf("origin" to "Mobile", "meeting" to "周会"))!!
        assertEquals("会议转写好了" to "周会 的正文可以看了；纪要在随后几十秒内出来", title to body)
        EventNotify.post(app, title, body, id = 5)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(5)
        assertEquals(R.mipmap.ic_launcher, n.smallIcon.resId)
        val tap = shadowOf(n.contentIntent).savedIntent
        val token = tap.getStringExtra(EventNotify.EXTRA_TOKEN)
        // Launching the activity with the tap intent uses up its token, so consuming it again
        // fails.
        ActivityScenario.launch<LiteMainActivity>(tap).use {
            assertFalse(EventNotify.consumeNotificationToken(app, token))
        }
        // A later notification under another id keeps its own tap; the first one's stays as it was.
        EventNotify.post(app, "会议纪要好了", "晨会", id = 6)
        val later = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(6)
        // Posting under id 6 leaves id 5's token as it was. The new notification's token is still
        // unused.
        assertEquals(token, shadowOf(n.contentIntent).savedIntent.getStringExtra(EventNotify.EXTRA_TOKEN))
        assertTrue(EventNotify.consumeNotificationToken(app, shadowOf(later.contentIntent).savedIntent.getStringExtra(EventNotify.EXTRA_TOKEN)))
    }

    @Test
    fun notificationTokensAreOneTimeAndExpire() {
        // Only entries of the form id:number survive decoding; the malformed ones are dropped.
        val store = NotificationTokenRule.decode(setOf("a:1000", "broken", "b:x"))
        assertEquals(mapOf("a" to 1000L), store)
        // Registers b at time 2000.
        NotificationTokenRule.register(2000, store, "b")
        assertEquals(store, NotificationTokenRule.decode(NotificationTokenRule.encode(store)))
        assertFalse(NotificationTokenRule.consume(2000, store, null))
        assertTrue(NotificationTokenRule.consume(2000, store, "b"))
        assertFalse(NotificationTokenRule.consume(2000, store, "b"))
        // a was registered at 1000, so at 1001 + TTL_MS it is 1 ms past its lifetime and is
        // refused. The empty store afterwards shows the expired entry was removed, just as the
        // used b was.
        assertFalse(NotificationTokenRule.consume(1001 + NotificationTokenRule.TTL_MS, store, "a"))
        assertTrue(store.isEmpty())
    }

    @Test
    fun speechIsCachedByMimeAndPlayedOnTheChosenOutput() {
        val player = EchoTtsPlayer(app)
        val bytes = byteArrayOf(1, 2, 3)
        assertEquals("echo-tts.mp3", player.cache(bytes, "audio/mpeg").name)
        val wav = player.cache(bytes, "audio/x-wav")
        assertEquals("echo-tts.wav", wav.name)
        assertArrayEquals(bytes, wav.readBytes())
        // Tells the media player shadow the file lasts 100 ms and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.absolutePath), ShadowMediaPlayer.MediaInfo(100, 0))
        var finished = 0
        player.play(wav) { finished++ }
        // With no saved output device, the route falls back to the system default with an empty
        // name.
        assertEquals(TtsRoute(false, "", false), player.lastRoute)
        assertTrue(player.lastRoute!!.systemDefault)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying())
        // 200 ms of looper time passes the 100 ms length, so the finish callback runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(1, finished)

        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, 9, sink = true)))
        AppPrefs.saveOutputDeviceId(app, 9)
        player.play(wav) {}
        // The saved id matches a present output, so the route names that device.
        assertEquals(TtsRoute(true, "有线耳机", true), player.lastRoute)
    }

    @Test
    fun speechTextReadsRangesBeforeUnitsAloud() {
        assertEquals("28 到 31摄氏度", SpeechText.normalize("28-31摄氏度"))
        assertEquals("28 ℃到 31 ℃", SpeechText.normalize("28 ℃-31℃"))
        // Full-width digits and the wave dash become ASCII digits and a spoken range.
        assertEquals("气温 15 到 20%", SpeechText.normalize("气温 １５～２０%"))
        // Left unchanged: the empty string, ranges without a unit, a year span, decimals, text
        // already rewritten, and a chain of two dashes.
        listOf("", "1-2", "2025-2026", "15.5-16.2", "28 到 31度", "a1-2-3度").forEach {
            assertEquals(it, SpeechText.normalize(it))
        }
    }
}
