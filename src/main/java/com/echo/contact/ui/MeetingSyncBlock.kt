/*
 * Turns the offline meeting-recording sync state into user-facing text and a button, then draws it
 * as a card. meetingSyncEntry merges the counts from PendingSyncSummary and MicState and picks
 * each text and the action from ordered when branches. It hands failure wording to syncReasonText,
 * which builds on failureWire and detailSuffix. MeetingSyncBlock recomputes the entry on every
 * recomposition and returns early when it is hidden. Its sync button goes through
 * dispatchMeetingSync, and its copy button puts failureCopyText output on the clipboard. The only
 * state kept in the UI is the per-note expanded flag.
 */
package com.echo.contact.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.echo.contact.service.MeetingDraftStore
import com.echo.contact.service.MicState
import com.echo.contact.service.OfflinePhase
import com.echo.contact.service.PendingSyncSummary
import com.echo.contact.service.SyncFailure
import com.echo.contact.service.SyncFailureDetail
import com.echo.contact.service.SyncStage
import com.echo.contact.service.segmentBytesText
import com.echo.contact.ui.theme.EchoPalette
import java.time.LocalDateTime

/**
 * 会议录音同步块：把待传 / 同步状态换算成显示用的文案与按钮。
 */

const val MEETING_SYNC_BATTERY_ACTION = "去设置（允许后台运行）"
const val MEETING_SYNC_BATTERY_NOTE =
    "锁屏也能传完：补传期间会挂一条「正在上传会议录音」的常驻通知（前台服务 + 唤醒锁，" +
        "传完就消失）。若系统仍把它拦掉（部分机型的省电策略），" +
        "请允许本应用后台运行 / 关闭电池优化"

/**
 * Builds the whole display model from two sources. Each count takes the larger of the two, so
 * whichever source lags never shrinks the numbers shown.
 */
fun meetingSyncEntry(pending: PendingSyncSummary, mic: MicState): MeetingSyncEntry {
    val remaining = maxOf(pending.pendingSegments, mic.syncPending)
    val meetings = maxOf(pending.drafts, mic.syncDrafts)
    // Total is at least confirmed plus remaining. For example, pending.totalSegments 5,
    // mic.syncTotal 0, syncConfirmed 3 and remaining 4 give a total of 7.
    val total = maxOf(pending.totalSegments, mic.syncTotal, mic.syncConfirmed + remaining)
    val confirmed = mic.syncConfirmed.coerceAtMost(total)
    // The 1-based segment in flight is capped so it never passes the total. With confirmed 7 and
    // total 7 it shows 7, not 8. With total 0 it shows 1.
    val currentSeq = (confirmed + 1).coerceAtMost(maxOf(total, 1))
    val uploading = mic.syncPhase == OfflinePhase.UPLOADING
    val waitingMeeting = mic.syncPhase == OfflinePhase.WAITING_MEETING_END
    // 这三种阶段都按失败展示。
    val failed = mic.syncPhase == OfflinePhase.FAILED || mic.syncPhase == OfflinePhase.UNREACHABLE ||
        mic.syncPhase == OfflinePhase.WAITING_UPLOAD
    val doneNote = mic.syncPhase == OfflinePhase.DONE && mic.syncNote.isNotBlank()
    // The block appears only for pending segments, a non-blank DONE note, or a failure phase that
    // carries a failure detail. Otherwise MeetingSyncBlock draws nothing.
    val visible = remaining > 0 || doneNote || (failed && mic.syncFailure != null)
    // Branch order matters. Uploading wins, then waiting, then any remaining count. So a failed
    // phase that still has remaining segments gets the "pending" title, and the failure title is
    // used only when nothing remains.
    val title = when {
        uploading && total > 0 -> "正在同步 · 已传 $confirmed/$total 段（第 $currentSeq 段）"
        uploading -> "正在同步…"
        // 等电脑那场结束时，先说明为何暂不传。
        waitingMeeting && remaining > 0 -> "待上传 $remaining 段 · 等电脑那场结束"
        remaining > 0 -> "待上传 $remaining 段"
        failed -> "补传没成功（段已传完，收尾没成）"
        else -> "全部已上传"
    }
    val progress = when {
        uploading && total > 0 -> "已传 $confirmed / 共 $total 段；正在传第 $currentSeq 段"
        // This uses the uncapped mic.syncConfirmed, and only when something remains and at least
        // one segment is confirmed.
        remaining > 0 && mic.syncConfirmed > 0 -> "已传 ${mic.syncConfirmed} 段，还剩 $remaining 段"
        else -> ""
    }
    // The waiting phase is checked before uploading, so its explanation wins over the uploading
    // hint. Both waiting and failed go through syncReasonText.
    val note = when {
        waitingMeeting -> syncReasonText(mic.syncPhase, mic.syncNote, remaining, mic.syncFailure)
        uploading -> "这一段传完会接着传后面的；App 关掉音频也不会丢，下次接着传"
        failed -> syncReasonText(mic.syncPhase, mic.syncNote, remaining, mic.syncFailure)
        doneNote -> mic.syncNote
        pending.recordingDrafts > 0 ->
            "其中 ${pending.recordingDrafts} 场还在录：只会传已经录好的段，收尾（开始转写）要等你按结束"
        else -> ""
    }
    // SYNCING is chosen while uploading. The button then shows but is disabled, so a second sync
    // cannot start mid-upload.
    val action = when {
        remaining > 0 -> if (uploading) MeetingSyncAction.SYNCING else MeetingSyncAction.SYNC_NOW
        // 没有待传段但收尾失败时，也给出同步入口。
        failed && mic.syncFailure != null -> if (uploading) MeetingSyncAction.SYNCING
        else MeetingSyncAction.SYNC_NOW
        else -> MeetingSyncAction.NONE
    }
    val actionLabel = when {
        uploading -> "同步中…"
        // Only a NEEDS_RESTART failure gets the re-upload label. That label matches the wording
        // syncReasonText gives for that kind.
        failed && mic.syncFailure?.kind == SyncFailure.NEEDS_RESTART -> "重新上传"
        failed -> "重试同步"
        else -> "现在同步"
    }
    // 长文或多行的原因可以展开。
    val canExpand = note.length > 80 || note.contains('\n')
    // Arguments are positional, so their order must match the MeetingSyncEntry constructor.
    return MeetingSyncEntry(visible, remaining, meetings, title, progress, note, meetingStartLabel(pending.earliestStartedAt), action, actionLabel, failed, waitingMeeting, mic.syncFailure, canExpand)
}

/**
 * 按阶段、状态说明与失败详情生成给用户看的原因文案。
 */
fun syncReasonText(
    phase: OfflinePhase,
    note: String,
    pendingSegments: Int,
    failure: SyncFailureDetail? = null,
): String {
    val raw = note.trim()
    val wire = failureWire(failure)
    // The checks run from most specific to most generic: waiting for the other meeting, then a 413
    // size rejection, then the failure kind, then fallbacks that read the raw note text.
    return when {
        phase == OfflinePhase.WAITING_MEETING_END || failure?.kind == SyncFailure.WAITING_MEETING_END ->
            if (failure?.code == "wrong_client") {
                "电脑上正在录另一场（不是这一场）：等那场结束会自动接着传，不会抢占它的录音"
            } else {
                "电脑上正在录另一场：等它结束（结束后会自动接着传，不会抢占它的录音）"
            }

        // A 413 is detected from the note text, the HTTP code or the relay code. Any note
        // containing "413" lands here, even when no failure detail exists.
        raw.contains("413") || failure?.httpCode == 413 || failure?.code == "relay_too_large" ->
            "这一段太大，被中继/服务器拒收（HTTP 413）：音频还在手机里，可以再传一次" + detailSuffix(failure)

        // When a detail exists, its kind decides the text. Its else branch repeats the note-based
        // fallbacks below for kinds not listed.
        failure != null -> when (failure.kind) {
            SyncFailure.NEEDS_RESTART -> {
                val action = when (failure.code) {
                    "pc_mic" -> "这场会是电脑麦克风录的：手机那段要另起一场（点「重新上传」不会覆盖电脑那场）"
                    "meeting_finished", "not_recording", "now_recording_missing" ->
                        "这场会在电脑上已经收尾了：点「重新上传」会先重开这场会，再按连续水位续传没传完的段"
                    else -> "服务端说这场会需要重新开始才能续传：点「重新上传」会先重开这场会再按水位续传"
                }
                wire + "。" + action
            }
            SyncFailure.SEGMENT_BROKEN -> {
                // With no usable file name, the segment number stands in for it. A blank detail
                // becomes a generic "file unreadable" reason.
                val fileName = failure.fileName?.takeIf { it.isNotBlank() } ?: "第 ${failure.seq} 段"
                val size = segmentBytesText(failure.bytes)
                val why = failure.detail?.takeIf { it.isNotBlank() } ?: "文件读不出来"
                "第 ${failure.seq} 段坏了（$fileName，$size）：$why；重录或手工处理，后面的段先别传，免得顺序乱"
            }
            SyncFailure.AUTH -> if (failure.code == "relay_forbidden_path")
                "中继不放行这条路径（版本不匹配）：把中继/ECHO 升到同一版本再传" + detailSuffix(failure)
            else
                "令牌不对 / 没权限：去 App 里重新配对后再传" + detailSuffix(failure)
            SyncFailure.SERVER_BUSY ->
                (if (failure.code == "relay_rate_limited") "中继限流" else "服务端正忙") +
                    "（不是坏）：稍后会自动再试" + detailSuffix(failure)
            SyncFailure.UNREACHABLE ->
                "没网 / 连不上 ECHO：音频都在手机里，有网再点「重试同步」" + detailSuffix(failure)
            SyncFailure.REJECTED -> {
                // The rejection reason falls back from the compact wire description, to the
                // trimmed note, to a fixed "server gave no reason".
                val why = wire.ifBlank {
                    raw.ifBlank {
                        "服务端没说原因"
                    }
                }
                "服务器拒收：" + why
            }
            SyncFailure.WAITING_MEETING_END ->
                "电脑上正在录另一场：等它结束（结束后会自动接着传，不会抢占它的录音）"
            else -> when {
                phase == OfflinePhase.UNREACHABLE || raw.contains("连不上") || raw.contains("探活") ->
                    "没网 / 连不上 ECHO：音频都在手机里，有网再点「重试同步」"
                raw.contains("服务端拒") -> "服务器拒收：" + raw
                raw.isNotBlank() -> raw
                pendingSegments > 0 -> "还没传上去（这次没拿到原因）：点「重试同步」再试一次"
                else -> ""
            }
        }

        // These fallbacks apply only when no failure detail is present. An unreachable phase or
        // connection words in the note map to the offline hint.
        phase == OfflinePhase.UNREACHABLE || raw.contains("连不上") || raw.contains("探活") ->
            "没网 / 连不上 ECHO：音频都在手机里，有网再点「重试同步」"

        raw.contains("服务端拒") -> "服务器拒收：" + raw
        raw.isNotBlank() -> raw
        // A generic retry hint is given only when segments are still pending. With nothing pending
        // and no note, the reason is empty.
        pendingSegments > 0 -> "还没传上去（这次没拿到原因）：点「重试同步」再试一次"
        else -> ""
    }
}

/** 把失败详情拼成一行紧凑描述。 */
fun failureWire(failure: SyncFailureDetail?): String {
    if (failure == null) return ""
    val parts = mutableListOf<String>()
    if (failure.stage != SyncStage.UNKNOWN) parts += "stage=${failure.stage.wire}"
    if (failure.seq > 0) parts += "第 ${failure.seq} 段"
    if (failure.httpCode > 0) parts += "HTTP ${failure.httpCode}"
    if (!failure.code.isNullOrBlank()) parts += "code=${failure.code}"
    if (!failure.detail.isNullOrBlank()) parts += "服务端说：${failure.detail}"
    return parts.joinToString(" · ")
}

/**
 * The trimmed server detail goes in full-width parentheses for appending to a reason. A null or
 * blank detail adds nothing.
 */
private fun detailSuffix(failure: SyncFailureDetail?): String {
    val d = failure?.detail?.trim().orEmpty()
    return if (d.isNotBlank()) "（服务端说：$d）" else ""
}

/** 拼出可复制的版本信息与本次失败详情。 */
fun failureCopyText(
    failure: SyncFailureDetail?,
    note: String,
    version: String,
    now: String = LocalDateTime.now().format(MeetingDraftStore.ISO),
): String = buildString {
    // Every line ends in a newline, and the trimEnd at the end removes the last one. The stage,
    // seq and segment-file lines are written only when meaningful. The others always appear with a
    // placeholder.
    append("ECHO 安卓端 ").append(version).append('\n')
    failure?.takeIf { it.stage != SyncStage.UNKNOWN }?.let {
        append("阶段：").append(it.stage.wire).append('\n')
    }
    // A missing or blank failure time falls back to now, formatted with the same ISO pattern the
    // draft store uses.
    append("失败时间：").append(failure?.capturedAt?.takeIf { it.isNotBlank() } ?: now).append('\n')
    // A null clientId and a blank one both print the unknown placeholder.
    append("clientId：").append(failure?.clientId?.ifBlank { "（未知）" } ?: "（未知）").append('\n')
    failure?.takeIf { it.seq > 0 }?.let { append("seq：").append(it.seq).append('\n') }
    append("HTTP：").append(failure?.takeIf { it.httpCode > 0 }?.httpCode ?: "（无）").append('\n')
    append("code：").append(failure?.code?.ifBlank { "（无）" } ?: "（无）").append('\n')
    append("服务端原话：").append(failure?.detail?.ifBlank { "（无）" } ?: "（无）").append('\n')
    // The file line appears when either a seq or a file name is known, and shows the size via
    // segmentBytesText.
    failure?.takeIf { it.seq > 0 || !it.fileName.isNullOrBlank() }?.let {
        append("段文件：").append(it.fileName?.takeIf { name -> name.isNotBlank() } ?: "（未知）").append("，")
            .append(segmentBytesText(it.bytes)).append('\n')
    }
    append("说明：").append(note.trim().ifBlank { "（无）" }).append('\n')
}.trimEnd()

/** 格式化成 `MM-dd HH:mm`；解析不了直接返回原串。 */
fun meetingStartLabel(iso: String): String {
    val s = iso.trim()
    if (s.isEmpty()) return ""
    return try {
        val t = LocalDateTime.parse(s, MeetingDraftStore.ISO)
        "%02d-%02d %02d:%02d".format(t.monthValue, t.dayOfMonth, t.hour, t.minute)
    } catch (e: Exception) {
        s
    }
}

/**
 * Only SYNC_NOW invokes the callback. SYNCING and NONE are no-ops, and the return value tells
 * whether a sync was started.
 */
fun dispatchMeetingSync(action: MeetingSyncAction, syncNow: () -> Unit): Boolean {
    if (action != MeetingSyncAction.SYNC_NOW) return false
    syncNow()
    return true
}

/**
 * 会议录音同步块：有待传段、收尾失败或完成说明时显示，否则不显示。
 */
@Composable
fun MeetingSyncBlock(
    pending: PendingSyncSummary,
    mic: MicState,
    onSync: () -> Unit,
) {
    val entry = meetingSyncEntry(pending, mic)
    if (!entry.visible) return
    val context = LocalContext.current
    Spacer(Modifier.height(6.dp))
    EchoCard(container = EchoPalette.card2) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    entry.title,
                    modifier = Modifier.weight(1f),
                    color = if (entry.busy) EchoPalette.purple else EchoPalette.muted,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The meeting count is shown only while segments are pending. After a failure with
                // nothing left, it would mean nothing.
                if (entry.pendingSegments > 0 && entry.drafts > 0) {
                    Text("${entry.drafts} 场", color = EchoPalette.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
            if (entry.earliestLabel.isNotBlank() && entry.pendingSegments > 0) {
                Spacer(Modifier.height(2.dp))
                MutedLine("最早一场：${entry.earliestLabel}", maxLines = 1)
            }
            if (entry.progress.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                MutedLine(entry.progress, EchoPalette.purple, 2)
            }
            // 原因行默认两行，长文可点开。
            if (entry.note.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                // Keying on the note resets the block to collapsed whenever the reason text
                // changes. The flag survives configuration changes.
                var expanded by rememberSaveable(entry.note) { mutableStateOf(false) }
                Text(
                    entry.note,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = entry.noteExpandable) { expanded = !expanded },
                    color = if (entry.failed) EchoPalette.red else EchoPalette.yellow,
                    maxLines = if (expanded) Int.MAX_VALUE else 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
                if (entry.noteExpandable) {
                    TextButton(onClick = { expanded = !expanded }) {
                        Text(if (expanded) "收起" else "展开")
                    }
                }
            }
            // The format note comes straight from MicState and does not depend on the entry's
            // visibility rules.
            if (mic.formatNote.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                MutedLine(mic.formatNote, EchoPalette.muted, 2)
            }
            // 后台运行说明与设置入口始终显示。
            Spacer(Modifier.height(4.dp))
            MutedLine(MEETING_SYNC_BATTERY_NOTE, EchoPalette.muted, 5)
            // runCatching drops the error if no activity can open the battery-optimisation
            // settings. NEW_TASK is added because the context may not be an activity.
            TextButton(onClick = {
                runCatching {
                    context.startActivity(
                        android.content.Intent(
                            android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                        ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }) {
                Text(MEETING_SYNC_BATTERY_ACTION)
            }
            if (entry.action != MeetingSyncAction.NONE) {
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The button shows for both SYNC_NOW and SYNCING but is enabled only for
                    // SYNC_NOW, so while uploading it stays visible with the "syncing" label.
                    Button(
                        onClick = { dispatchMeetingSync(entry.action, onSync) },
                        enabled = entry.action == MeetingSyncAction.SYNC_NOW,
                        // 失败时按钮用红色。
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (entry.failed) EchoPalette.red else EchoPalette.accent,
                        ),
                    ) { Text(entry.actionLabel) }
                    // 失败时可一键复制诊断详情。
                    if (entry.failed && entry.failure != null) {
                        TextButton(onClick = { copyFailureDetail(context, entry) }) { Text("复制详情") }
                    }
                }
            }
        }
    }
}

private fun copyFailureDetail(context: Context, entry: MeetingSyncEntry) {
    // Version reads as "name(code)" using the deprecated versionCode. Any failure to read package
    // info gives an unknown-version placeholder.
    val version = runCatching {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName}(${info.versionCode})"
    }.getOrDefault("（未知版本）")
    val text = failureCopyText(entry.failure, entry.note, version)
    // If the clipboard service is not a ClipboardManager, nothing is copied and nothing is
    // reported.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    cm.setPrimaryClip(ClipData.newPlainText("ECHO 补传失败详情", text))
}
