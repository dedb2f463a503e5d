/*
 * Renders shared Compose pieces on their own with createComposeRule: command rows, an error card,
 * the keystore banner and the meeting sync block. It checks the texts each one shows and what its
 * buttons call. meetingSyncEntry is also checked directly, because its result drives the block's
 * label, action and visibility.
 */
package com.echo.contact.shared

import android.content.ClipboardManager
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.echo.contact.data.dto.CommandItem
import com.echo.contact.service.MicState
import com.echo.contact.service.OfflinePhase
import com.echo.contact.service.PendingSyncSummary
import com.echo.contact.service.SyncFailure
import com.echo.contact.service.SyncFailureDetail
import com.echo.contact.service.SyncStage
import com.echo.contact.ui.CommandRow
import com.echo.contact.ui.ErrorCard
import com.echo.contact.ui.KeystoreNoticeBanner
import com.echo.contact.ui.MeetingSyncAction
import com.echo.contact.ui.MeetingSyncBlock
import com.echo.contact.ui.failureCopyText
import com.echo.contact.ui.meetingSyncEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedUiTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun commandRowShowsItsPartsAndSpeaksWhatThePlanGives() {
        // Positional fields. The status done is shown as a word, and time and source are joined
        // with a middle dot.
        val item = CommandItem("明天天气", "done", "10:02", "手机", "部分失败", "明天28-31摄氏度", "s1")
        var spoken = ""
        rule.setContent {
            Column {
                CommandRow(item, onSpeak = { spoken = it })
                CommandRow(CommandItem("没有回复"), onSpeak = {})
                // Of the three rows, only the first has both a reply and an onSpeak, so exactly
                // one read-aloud button appears.
                CommandRow(CommandItem("没人朗读", reply = "好的"))
                ErrorCard("超时了")
                KeystoreNoticeBanner("密钥提醒", "存在普通存储里")
            }
        }
        listOf("明天天气", "完成", "10:02 · 手机", "部分失败", "明天28-31摄氏度", "连不上 ECHO", "超时了", "密钥提醒", "存在普通存储里")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onAllNodesWithContentDescription("朗读").assertCountEquals(1)
        rule.onNodeWithContentDescription("朗读").performClick()
        // The row shows the raw reply, but onSpeak receives it with the range rewritten by the
        // speech rules.
        assertEquals("明天28 到 31摄氏度", spoken)
    }

    @Test
    fun syncBlockShowsTitleProgressReasonActionAndCopiesTheDetail() {
        val failure = SyncFailureDetail(SyncFailure.SERVER_BUSY, SyncStage.SEGMENT, seq = 3, httpCode = 503, detail = "排队中", clientId = "c1")
        var synced = 0
        rule.setContent {
            MeetingSyncBlock(PendingSyncSummary(pendingSegments = 2, drafts = 1, totalSegments = 4),
                MicState(syncPhase = OfflinePhase.FAILED, syncConfirmed = 2, syncFailure = failure)) { synced++ }
        }
        val reason = "服务端正忙（不是坏）：稍后会自动再试（服务端说：排队中）"
        // Two of four segments are confirmed, so two remain.
        listOf("待上传 2 段", "1 场", "已传 2 段，还剩 2 段", reason).forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("重试同步").performClick()
        assertEquals(1, synced)
        rule.onNodeWithText("复制详情").performClick()
        val app = RuntimeEnvironment.getApplication()
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text includes the time of copying. The regex empties everything after that
        // label, and the expected text is built with an empty now.
        assertEquals(failureCopyText(failure, reason, "1.2-lite(3)", now = ""), copied.replace(Regex("失败时间：.*"), "失败时间："))
    }

    @Test
    fun syncBlockWhileUploadingIsBusyAndHidesWhenNothingIsLeft() {
        // One of four is confirmed, so the text names segment 2 as the one in progress.
        val uploading = MicState(syncPhase = OfflinePhase.UPLOADING, syncPending = 3, syncConfirmed = 1, syncTotal = 4)
        rule.setContent { MeetingSyncBlock(PendingSyncSummary(), uploading) {} }
        rule.onNodeWithText("正在同步 · 已传 1/4 段（第 2 段）").assertExists()
        // During an upload, the button shows a busy label and is disabled.
        rule.onNodeWithText("同步中…").assertIsNotEnabled()
        assertEquals(MeetingSyncAction.SYNCING, meetingSyncEntry(PendingSyncSummary(), uploading).action)
        val restart = MicState(syncPhase = OfflinePhase.FAILED, syncFailure = SyncFailureDetail(SyncFailure.NEEDS_RESTART))
        assertEquals("重新上传", meetingSyncEntry(PendingSyncSummary(), restart).actionLabel)
        // With a default MicState and nothing pending, the block is hidden.
        assertFalse(meetingSyncEntry(PendingSyncSummary(), MicState()).visible)
    }
}
