/*
 * Exercises the meeting detail screen of LiteMainActivity end to end against a stub server whose
 * folder is seeded with two meetings. The first has a summary, topics, a transcript and two
 * segment files; the second has only meeting.json. Tests open a meeting from home, then check the
 * summary rendered in the WebView, refresh and deletion handling, segment playback through
 * ShadowMediaPlayer, the share chooser and saving. Files under stub.server.dataDir are edited
 * mid-test to change what the next refresh returns. The rule order matters: reset the factory,
 * then start the server and pair, then launch the activity.
 */
package com.echo.contact.detail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.echo.contact.lite.LiteAssets
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.pair.StubRule
import com.echo.contact.pair.meeting
import com.echo.contact.pair.waitForText
import com.echo.contact.service.DraftSegment
import com.echo.contact.service.MeetingDraft
import com.echo.contact.service.MeetingMicService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Issue 7: a meeting's detail, its segments' playback, share and save, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingDetailTest {
    /** AndroidViewModelFactory keeps the first test's Application in a static: forget it, or the view model writes there. */
    @get:Rule(order = 0)
    val freshFactory = object : ExternalResource() {
        // set(null, null) writes null into the static field; a null receiver is accepted because
        // the field is static.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }

    /**
     * Pairs by code before the activity launches, so home opens connected. Meeting 1's 22.5 s
     * duration and its segment lengths of 10 and 12.5 feed the times asserted later.
     */
    @get:Rule(order = 1)
    val stub = StubRule(pair = "code") { dir ->
        meeting(dir, 1, """{"title":"周会","startedAt":"2025-03-01T09:30:00","durationSeconds":22.5,"status":"done","segments":[
            {"seq":1,"file":"seg-0001.wav","contentType":"audio/wav","duration":10},
            {"seq":2,"file":"seg-0002.wav","contentType":"audio/wav","duration":12.5}]}""",
            "summary.md" to "# 结论\n- 下周上线\n```mermaid\ngraph TD; A-->B\n```",
            "topics.json" to """[{"title":"排期","summary":"定了上线日"}]""",
            "transcript.txt" to "大家好，开始开会。",
            "seg-0001.wav" to "RIFF-one", "seg-0002.wav" to "RIFF-two")
        // Meeting 2 has no summary.md, which the share test relies on to get the refusal.
        meeting(dir, 2, """{"title":"访谈","startedAt":"2025-03-02T14:00:00","status":"done"}""")
    }

    @get:Rule(order = 2)
    val rule = createAndroidComposeRule<LiteMainActivity>()

    private val app get() = rule.activity.application

    /**
     * Waits for the title on home, taps it, then waits for the transcript tab label that only the
     * detail screen shows.
     */
    private fun open(title: String) {
        rule.waitForText(title)
        rule.onNodeWithText(title).performClick()
        rule.waitForText("完整转写")
    }

    /**
     * Depth-first search of the view tree from the decor view; it returns the first WebView found,
     * or null if the tree has none.
     */
    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * Returns the full text of the first node whose text contains part, for strings such as a file
     * path that the test cannot know in advance.
     */
    private fun shownText(part: String): String {
        rule.waitForText(part, substring = true)
        return rule.onNodeWithText(part, substring = true).fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    }

    @Test
    fun opensDetailFromHomeRefreshesAndTellsWhenGone() {
        open("周会")
        // Header line: the start time, then 22.5 s shown as 00:22 with the fraction dropped, then
        // the done status label.
        rule.onNodeWithText("2025-03-01 09:30 · 00:22 · 已完成").assertExists()
        rule.onNodeWithText("大家好，开始开会。").assertExists()
        // The summary page loads asynchronously, so the test waits until the shadow has recorded a
        // loadDataWithBaseURL call.
        rule.waitUntil(15_000) { webView()?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        val page = shadowOf(webView()).lastLoadDataWithBaseURL.data
        assertTrue(page.contains("<h1>结论</h1><div class=\"md-li\">• 下周上线</div><pre class=\"mermaid\">graph TD; A--&gt;B</pre>"))
        // The mermaid script is inlined into the page with every </script written as <\/script, so
        // it cannot close the script element early.
        assertTrue(page.contains(LiteAssets.mermaidJs(app).replace("</script", "<\\/script")))

        // Rewriting the transcript on disk and tapping refresh shows that refresh fetches again
        // instead of reusing the first answer.
        File(stub.server.dataDir, "1/transcript.txt").writeText("第二遍逐字稿")
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("第二遍逐字稿")

        // With the meeting's folder gone, refresh must show the gone message instead of the old
        // content.
        File(stub.server.dataDir, "1").deleteRecursively()
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("这场会议不在了")
    }

    @Test
    fun segmentsTabPlaysPausesStopsAndReportsFailures() {
        // A local draft for meeting 1: two segments acknowledged, plus a seq 3 segment that is
        // still only on the phone, which adds a third row.
        MeetingMicService.storeOf(app).save(MeetingDraft(clientId = "c-1", serverMeetingId = 1, acknowledgedSegments = 2,
            startedAt = "2025-03-01T09:30:00", segments = listOf(DraftSegment(seq = 3, file = "seg-3.wav", startOffsetSeconds = 22.5, durationSeconds = 5.0))))
        // The cache path that segment 1 is expected to download to. Registering 60 s of media info
        // for that file URI lets ShadowMediaPlayer prepare it.
        val cached = File(app.cacheDir, "meeting-audio/meeting-1-seg1")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(cached)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        open("周会")
        // Taps the node showing 3 to switch to the segments tab; the row lines asserted next
        // appear only there.
        rule.onNodeWithText("3").performClick()
        // Rows read start–end · length: segment 1 runs from 0 to 10 s, and segment 2 from 10 to
        // 22.5 s, shown as 00:22 with a length of 12.5 s shown as 00:12.
        rule.onNodeWithText("00:00–00:10 · 00:10").assertExists()
        rule.onNodeWithText("00:10–00:22 · 00:12").assertExists()

        // Tapping a row plays it and pause and continue toggle it; tapping the playing row again
        // stops playback and deletes the cached copy.
        rule.onNodeWithText("第 1 段").performClick()
        rule.waitForText("第 1 段 · 播放中")
        // The cached file holds the server's segment bytes, which shows that playback went through
        // a download.
        assertEquals("RIFF-one", cached.readText())
        rule.onNodeWithText("暂停").performClick()
        rule.waitForText("第 1 段 · 已暂停")
        rule.onNodeWithText("继续").performClick()
        rule.waitForText("第 1 段 · 播放中")
        rule.onNodeWithText("第 1 段").performClick()
        rule.waitUntil(5_000) { !cached.exists() }
        rule.onNodeWithText("第 1 段 · 播放中").assertDoesNotExist()

        // Deleting segment 2 on the server makes its download fail, and the row reports this with
        // a retry hint.
        File(stub.server.dataDir, "1/seg-0002.wav").delete()
        rule.onNodeWithText("第 2 段").performClick()
        rule.waitForText("失败 · 点这一行重试")

        // Segment 3 exists only in the local draft, so playback is refused with a message asking
        // for it to be uploaded first.
        rule.onNodeWithText("第 3 段").performClick()
        rule.waitForText("这段还在手机里，补传后才能播放")
    }

    @Test
    fun shareHandsTheExportToTheChooserAndNeedsASummary() {
        open("周会")
        rule.onNodeWithText("分享").performClick()
        // Export runs in the background, so the test waits until an activity start is queued.
        rule.waitUntil(15_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream URI comes from the FileProvider under exports. The file name varies, so only
        // the part before the last slash is compared.
        assertEquals("content://com.echo.contact.lite.fileprovider/exports/", uri.toString().substringBeforeLast('/') + "/")
        // The provider's exports path maps to cacheDir/exports, so the URI's last segment finds
        // the file on disk.
        val file = File(app.cacheDir, "exports/" + uri.lastPathSegment)
        assertTrue(file.name.endsWith(".html"))
        val html = file.readText()
        // Only the first 2000 characters of the script are checked, which is enough to show that
        // it was inlined.
        listOf("周会", "<h1>结论</h1>", "<pre class=\"mermaid\">", "大家好，开始开会。", LiteAssets.mermaidJs(app).take(2000))
            .forEach { assertTrue(it, html.contains(it)) }
        // Div tags are balanced only in the markup before the first script, so the inlined script
        // text stays out of the count.
        val page = html.substringBefore("<script>")
        assertEquals(Regex("<div\\b").findAll(page).count(), Regex("</div>").findAll(page).count())

        rule.onNodeWithText("返回").performClick()
        open("访谈")
        rule.onNodeWithText("分享").performClick()
        // Meeting 2 has no summary, so share shows a refusal and starts no activity.
        rule.waitForText("电脑还没生成纪要，先不导出")
        assertNull(shadowOf(rule.activity).peekNextStartedActivity())

        // Once it has a summary, the same meeting without a title still exports as an .html page.
        File(stub.server.dataDir, "2/summary.md").writeText("要点")
        File(stub.server.dataDir, "2/meeting.json").writeText("""{"startedAt":"2025-03-02T14:00:00","status":"done"}""")
        rule.onNodeWithText("刷新").performClick()
        rule.waitForText("会议 2")
        rule.onNodeWithText("分享").performClick()
        rule.waitUntil(15_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION") val untitled = shadowOf(rule.activity).nextStartedActivity
            .getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(untitled.toString(), untitled.lastPathSegment!!.endsWith(".html"))
    }

    @Test
    fun saveWritesTheExportAndSaysWhere() {
        open("周会")
        rule.onNodeWithText("保存").performClick()
        // The shown message carries the absolute path after the prefix, and the file at that path
        // must hold the rendered summary.
        val path = shownText("已保存到 ").removePrefix("已保存到 ")
        assertTrue(File(path).readText().contains("<h1>结论</h1>"))
    }
}
