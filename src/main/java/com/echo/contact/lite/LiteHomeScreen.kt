/*
 * Draws the phone's home screen from the view model's pair and meetings flows and from
 * MeetingMicService's pendingSummary and state flows, so any emission from these recomposes the
 * screen. One LaunchedEffect loop drives upload retries, pending-segment counts and silent
 * meeting-list reloads while the screen is composed. The scrolling list shows its cards only when
 * their conditions hold. A fixed bottom button switches its target on mic.active. The private
 * composables below draw each card from plain values and only pass clicks back up.
 */
package com.echo.contact.lite

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.echo.contact.data.dto.MeetingItem
import com.echo.contact.service.MeetingMicService
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 手机端首页：配对状态 / 录音 / 待补传（片段级）/ 最近会议 / 同步。
 */
@Composable
fun LiteHomeScreen(
    vm: LiteViewModel,
    onStartRecording: () -> Unit,
    onOpenRecording: () -> Unit,
    onOpenMeeting: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPair: () -> Unit,
) {
    // Captured here because tickFromForeground inside the effect needs a Context.
    val context = LocalContext.current
    val pair by vm.pair.collectAsState()
    val meetingsState by vm.meetings.collectAsState()
    // pendingSummary's recordingMeetingId is compared with a meeting id to mark the row being
    // recorded locally, and pendingSegments is the count that decides whether the pending card
    // appears.
    val pendingSummary by MeetingMicService.pendingSummary.collectAsState()
    val mic by MeetingMicService.state.collectAsState()

    // Keyed on Unit, so it starts once when the screen enters composition and is cancelled when
    // the screen leaves; isActive then ends the loop.
    LaunchedEffect(Unit) {
        vm.refresh()
        // 主动补传 + 定期刷新会议列表
        var tick = 0
        while (isActive) {
            // Waiting first means the first pass runs 5 s after refresh, and the runCatching below
            // keeps a failing tick from ending the loop.
            delay(5_000)
            // 主动补传
            runCatching { MeetingMicService.tickFromForeground(context) }
            // 统计走 IO 线程。
            withContext(Dispatchers.IO) {
                // refreshPendingTask runs on Dispatchers.IO, off the main thread.
                vm.refreshPendingTask()
            }
            // 每 3 次（~15 秒）静默刷新一次会议列表
            if (tick % 3 == 0) vm.loadMeetings(silent = true)
            // tick is checked before it grows, so silent reloads happen on the 1st, 4th and 7th
            // passes, at about 5 s, 20 s and 35 s.
            tick++
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EchoPalette.bg),
    ) {
        LiteTopBar(
            title = LITE_TITLE,
            trailing = {
                IconButton(onClick = onOpenSettings) { Text("设置", color = EchoPalette.textSecondary) }
            },
        )

        // weight(1f) gives this box the height left under the top bar, and the button is drawn
        // over the list's lower edge inside it.
        Box(modifier = Modifier.weight(1f)) {
        // The pull indicator follows meetingsState.loading, and pulling calls the same
        // vm.refresh() as the first run of the effect.
        LitePullRefresh(
            refreshing = meetingsState.loading,
            onRefresh = { vm.refresh() },
        ) {
            // The 110 dp bottom padding is more than the 56 dp button plus its 20 dp margin, so
            // the last row can scroll clear of the overlaid button.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 110.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // 配对状态
                item { PairStatusBar(pair, onOpenPair) }

                // 录音状态（在录时强提示 + 仍可点击进入）
                if (mic.active) {
                    item {
                        RecordingCard(mic.elapsedSeconds, onOpenRecording)
                    }
                }

                // 待补传（片段级，音频已存手机、未被电脑收下）
                if (pendingSummary.pendingSegments > 0) {
                    item {
                        PendingUploadCard(
                            pendingSegments = pendingSummary.pendingSegments,
                            onOpenSettings = onOpenSettings,
                        )
                    }
                }

                item {
                    Text(
                        "最近会议",
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                        color = EchoPalette.text,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }

                when {
                    // Branch order matters: the loading text shows only while the list is still
                    // empty; a reload with items falls through to the rows, which are keyed by id.
                    // A meeting counts as transcribing when progress has its key, even at 0, and a
                    // missing key gives 0.
                    meetingsState.loading && meetingsState.items.isEmpty() -> item {
                        LiteCard { LiteMuted("正在加载…") }
                    }
                    // Reached only when not loading and empty; the text depends on pair.paired.
                    meetingsState.items.isEmpty() -> item {
                        LiteCard { LiteMuted(if (pair.paired) "暂无会议。先在手机上录音，或在电脑播放影音。" else "未配对。点击上方状态配对电脑后再同步，或直接开始录音。") }
                    }
                    else -> items(meetingsState.items, key = { it.id }) { m ->
                        MeetingRow(
                            item = m,
                            transcribing = meetingsState.transcribe.containsKey(m.id.toString()),
                            progress = meetingsState.transcribe[m.id.toString()]?.percent ?: 0,
                            localRecording = pendingSummary.recordingMeetingId == m.id,
                            onClick = { onOpenMeeting(m.id) },
                        )
                    }
                }
            }
        }

            // 录音主键：底部固定（在录时改为“进入录音页”）
            val recording = mic.active
            // While mic.active is true the same button opens the recording page, so a second
            // recording is never started from here.
            Button(
                onClick = if (recording) onOpenRecording else onStartRecording,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 16.dp, bottom = 20.dp)
                    .height(56.dp),
                shape = RoundedCornerShape(50),
                colors = ButtonDefaults.buttonColors(
                    containerColor = EchoPalette.accent,
                ),
            ) {
                // No description, because the text next to it already labels the button.
                Icon(imageVector = Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.size(10.dp))
                Text(
                    if (recording) "正在录音 · 进入录音页" else "开始录音",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
    }
}

@Composable
private fun PairStatusBar(pair: LitePairState, onOpenPair: () -> Unit) {
    // connected is a nullable flag: unpaired gives yellow, true green and false red, and paired
    // with null (state not yet known) also falls to yellow.
    val dotColor = when {
        !pair.paired -> EchoPalette.yellow
        pair.connected == true -> EchoPalette.green
        pair.connected == false -> EchoPalette.red
        else -> EchoPalette.yellow
    }
    // Only the host part of baseUrl is shown in the status texts.
    val host = LiteFormat.hostOf(pair.baseUrl)
    // The card can be tapped only when unpaired; once paired it has no click handler.
    LiteCard(modifier = if (pair.paired) Modifier else Modifier.clickable { onOpenPair() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LiteDot(dotColor)
            Spacer(Modifier.size(8.dp))
            when {
                !pair.paired -> Text("未配对，点这里配对", style = MaterialTheme.typography.titleSmall, color = EchoPalette.accent)
                pair.connected == true -> Text("已连接：$host", style = MaterialTheme.typography.bodyMedium, color = EchoPalette.green)
                pair.connected == false -> Text("未连接：$host", style = MaterialTheme.typography.bodyMedium, color = EchoPalette.red)
                else -> Text("正在连接：$host", style = MaterialTheme.typography.bodyMedium, color = EchoPalette.yellow)
            }
        }
        // The pairing hint shows only when unpaired; otherwise a non-blank message shows in red.
        if (!pair.paired) {
            Spacer(Modifier.height(6.dp))
            LiteMuted("配对码在电脑端 ECHO 面板里生成；手机与电脑要在同一个网络。")
        } else if (!pair.message.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            // The elvis default only satisfies the type, since the branch above already excludes
            // null and blank.
            LiteMuted(pair.message ?: "", color = EchoPalette.red)
        }
    }
}

@Composable
private fun RecordingCard(elapsedSeconds: Double, onOpenRecording: () -> Unit) {
    // The whole card is tappable, not only the "去录音页" text.
    LiteCard(modifier = Modifier.clickable { onOpenRecording() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LiteDot(EchoPalette.red)
            Spacer(Modifier.size(8.dp))
            Text("正在录音", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.weight(1f))
            // elapsedSeconds comes from the mic state and is formatted by durationText, so it
            // updates on every state emission.
            Text(LiteFormat.durationText(elapsedSeconds), style = MaterialTheme.typography.titleSmall, color = EchoPalette.red)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            LiteMuted("这台手机正在采集；切后台/锁屏不会停。")
            Spacer(Modifier.weight(1f))
            Text("去录音页 →", color = EchoPalette.accent)
        }
    }
}

@Composable
private fun PendingUploadCard(pendingSegments: Int, onOpenSettings: () -> Unit) {
    LiteCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Counts segments, not meetings, because pendingSummary.pendingSegments is a segment total.
            Text("待补传 $pendingSegments 段", style = MaterialTheme.typography.titleSmall, color = EchoPalette.yellow)
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onOpenSettings) { Text("传输与恢复", color = EchoPalette.accent) }
        }
        LiteMuted("音频已存在手机里，联网会自动补传。")
    }
}

@Composable
private fun MeetingRow(
    item: MeetingItem,
    transcribing: Boolean,
    progress: Int,
    localRecording: Boolean,
    onClick: () -> Unit,
) {
    // 进行中优先显示“转写中”色调。
    val status = LiteFormat.listStatus(item, transcribing = transcribing, localRecording = localRecording)
    // While transcribing, the "busy" tone overrides the one derived from item.status, and dot and
    // label share it.
    val tone = if (transcribing) "busy" else LiteFormat.statusTone(item.status)
    LiteCard(modifier = Modifier.clickable { onClick() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                LiteFormat.meetingTitle(item.title, item.name),
                color = EchoPalette.text,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.size(8.dp))
            LiteDot(toneColor(tone))
            Spacer(Modifier.size(6.dp))
            // The percentage is added only above 0, e.g. status plus " 42%"; at 0 the bare status
            // shows.
            Text(
                if (transcribing && progress > 0) "$status $progress%" else status,
                color = toneColor(tone),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Spacer(Modifier.height(4.dp))
        // Blank parts are dropped before joining, so there is no stray " · " and the line is empty
        // when both parts are blank.
        LiteMuted(listOf(LiteFormat.dateTimeText(item.startedAt), LiteFormat.durationText(item.durationSeconds)).filter { it.isNotBlank() }.joinToString(" · "))
    }
}
