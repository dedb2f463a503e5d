/*
 * Shows a live recording driven by the shared MeetingMicService.state flow and switches to a
 * finished summary once it ends. Each field change in that flow recomposes the screen and restarts
 * the effects keyed on it. Those effects keep a local clock ticking, note whether recording was
 * ever active, show a start timeout when the service never comes up, and watch a pending stop so
 * the stop button does not stay disabled. The buttons do not change the shown state themselves;
 * they ask LiteViewModel for pause, stop, sync or retry, and the result comes back through the
 * flow.
 */
package com.echo.contact.lite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.MicState
import com.echo.contact.ui.RecordingLevelMeter
import com.echo.contact.ui.theme.EchoPalette
import com.echo.contact.ui.elapsedLabel
import com.echo.contact.ui.recordingStatusLine
import com.echo.contact.ui.recordingTitle
import com.echo.contact.ui.segmentProgressText
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The back button calls onExitRequest and changes no recording state here, while onFinished is
 * used both for the manual way home and for the automatic exit after a clean finish.
 */
@Composable
fun LiteRecordingScreen(
    vm: LiteViewModel,
    onExitRequest: () -> Unit,
    onFinished: () -> Unit,
) {
    val mic by MeetingMicService.state.collectAsState()
    val view = LocalView.current
    // The Unit key makes this run once per composition. Because it is registered before the early
    // return for finished, the screen also stays on while FinishedView is shown, until the whole
    // composable leaves.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
        }
    }
    // nowMs is changed only by the ticker below and feeds elapsedLabel, so the clock text freezes
    // whenever mic.active is false.
    var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // This starts from the current mic.active, so opening the screen during a running recording
    // still counts as seen. It is what separates never started from stopped.
    var sawActive by remember { mutableStateOf(mic.active) }
    // Nothing here sets finished back to false, so once true the screen stays on FinishedView.
    var finished by remember { mutableStateOf(false) }
    var stopping by remember { mutableStateOf(false) }
    var startTimedOut by remember { mutableStateOf(false) }
    // An empty note hides the stop message, and every tap on the stop button clears it again.
    var stopNote by remember { mutableStateOf("") }

    // Each change of mic.active cancels the previous coroutine. When it turns false the new run
    // returns at once, so the loop only runs while recording, updating nowMs about once a second.
    LaunchedEffect(mic.active) {
        if (!mic.active) return@LaunchedEffect
        while (isActive) {
            nowMs = System.currentTimeMillis()
            delay(1000)
        }
    }

    // finished is set only on a drop to inactive after sawActive was already true. If the service
    // never becomes active, this stays false and the timeout effect below handles that case
    // instead.
    LaunchedEffect(mic.active) {
        if (mic.active) {
            sawActive = true
        } else if (sawActive) {
            finished = true
        }
    }
    // Keying on both values cancels the pending 8000 ms delay as soon as the mic becomes active;
    // keying on the flag too starts a new wait when retry clears it.
    // The flag is set only if LiteStartFlow, given the same timeout, still allows it after the wait.
    LaunchedEffect(mic.active, sawActive, startTimedOut) {
        if (mic.active || sawActive) {
            startTimedOut = false
        } else {
            delay(LiteStartFlow.START_TIMEOUT_MS)
            if (LiteStartFlow.shouldShowStartTimeout(mic.active, sawActive, LiteStartFlow.START_TIMEOUT_MS)) {
                startTimedOut = true
            }
        }
    }
    // Each change to stopping, mic.active or mic.error restarts this check with a fresh zero
    // elapsed time. If the first check resets and the mic is still active, the stop counts as
    // failed. Otherwise the effect waits 10 s, and any key change during that wait starts the
    // cycle over. For example, a tap with active staying true and no error for 10 s reaches the
    // second check with 10000 and shows the no-response note.
    LaunchedEffect(stopping, mic.active, mic.error) {
        if (!stopping) {
            return@LaunchedEffect
        }
        if (LiteStartFlow.shouldResetStopping(mic.active, mic.error, 0)) {
            stopping = false
            if (mic.active) {
                stopNote = "停止失败：可以再按一次「结束并上传」"
            }
            return@LaunchedEffect
        }
        delay(LiteStartFlow.STOP_TIMEOUT_MS)
        if (LiteStartFlow.shouldResetStopping(mic.active, mic.error, LiteStartFlow.STOP_TIMEOUT_MS)) {
            stopping = false
            stopNote = "停止没有响应：可以再按一次「结束并上传」"
        }
    }
    // Keying on syncPending relaunches this effect when the last upload confirms, for example when
    // pending drops from 1 to 0. A new error or pending change during the 800 ms delay cancels the
    // exit.
    LaunchedEffect(finished, mic.syncPending, mic.error) {
        // 录音结束、全部上传且没有错误时，稍等后自动离开。
        if (finished && mic.syncPending == 0 && mic.error.isBlank()) {
            delay(800)
            onFinished()
        }
    }

    // This return comes after every remember and effect call, so those states and effects stay
    // alive while FinishedView is shown.
    if (finished) {
        FinishedView(
            mic = mic,
            onSync = { vm.syncNow() },
            onHome = onFinished,
        )
        return
    }

    val paused = mic.paused
    Surface(modifier = Modifier.fillMaxSize(), color = EchoPalette.bg) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onExitRequest) { Text("返回") }
                Spacer(Modifier.weight(1f))
                Text(
                    recordingTitle(paused),
                    style = MaterialTheme.typography.titleMedium,
                    color = if (paused) EchoPalette.yellow else EchoPalette.red,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(18.dp))
            // The label gets the service's elapsed seconds, startedAt and the local nowMs, and
            // derives the running time from these.
            Text(
                elapsedLabel(mic.elapsedSeconds, mic.startedAt, nowMs),
                style = MaterialTheme.typography.displaySmall,
                color = EchoPalette.text,
                fontWeight = FontWeight.Light,
            )
            val segmentText = segmentProgressText(mic.segmentElapsedSeconds, mic.segmentSeconds)
            // A blank segment text hides both the line and its spacer.
            if (segmentText.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                LiteMuted(segmentText)
            }
            Spacer(Modifier.height(8.dp))
            Text(
                text = mic.syncNote.ifBlank {
                    recordingStatusLine(mic.syncPending + mic.syncConfirmed, mic.syncPending)
                },
                style = MaterialTheme.typography.bodyMedium,
                color = EchoPalette.muted,
            )
            // A zero total hides the counts. Example: with confirmed 3, total 5 and pending 2,
            // this reads "已上传 3 / 5 段 · 待补传 2 段" in yellow, and with pending 0 it is green with no
            // suffix.
            if (mic.syncTotal > 0) {
                Spacer(Modifier.height(2.dp))
                val s =
                    "已上传 ${mic.syncConfirmed} / ${mic.syncTotal} 段" +
                        if (mic.syncPending > 0) " · 待补传 ${mic.syncPending} 段" else ""
                Text(
                    s,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (mic.syncPending > 0) EchoPalette.yellow else EchoPalette.green,
                )
            }
            if (mic.syncPending > 0) {
                Spacer(Modifier.height(2.dp))
                Text(
                    "已存手机，联网自动补传（也可在下面点「现在同步」）",
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoPalette.yellow,
                )
            }
            if (mic.formatNote.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                LiteMuted(mic.formatNote)
            }
            if (mic.error.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(mic.error, style = MaterialTheme.typography.bodyMedium, color = EchoPalette.red)
            }
            if (stopNote.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(stopNote, style = MaterialTheme.typography.bodySmall, color = EchoPalette.yellow)
            }
            // The timeout message is shown only while the mic is inactive. Retry clears the flag
            // before asking the view model to start again.
            if (startTimedOut && !mic.active) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "录音服务没有启动：可能没给麦克风权限，或系统拦住了前台服务。",
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoPalette.red,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = {
                        startTimedOut = false
                        vm.startRecording()
                    }) {
                        Text("重试")
                    }
                    TextButton(onClick = onFinished) {
                        Text("返回首页")
                    }
                }
            } else if (!mic.active && mic.error.isNotBlank()) {
                TextButton(onClick = onFinished) {
                    Text("返回首页")
                }
            }

            Spacer(Modifier.height(28.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(132.dp)
                    .background(EchoPalette.card2, RoundedCornerShape(18.dp))
                    .padding(horizontal = 16.dp, vertical = 16.dp),
            ) {
                RecordingLevelMeter(
                    mic.level,
                    paused,
                    mic.startedAt,
                    Modifier.fillMaxSize(),
                )
                // The hint appears only when not paused and the level is below 0.01, so a paused
                // meter shows no hint.
                if (!paused && mic.level < 0.01f) {
                    // 未暂停且几乎没有声音时给个提示。
                    Text(
                        "对着手机说话，波形会动",
                        modifier = Modifier.align(Alignment.Center),
                        style = MaterialTheme.typography.labelSmall,
                        color = EchoPalette.muted,
                    )
                }
            }

            Spacer(Modifier.weight(1f))
            if (mic.syncPending > 0) {
                // The button is disabled while syncBusy is true, so repeated taps do not start
                // overlapping sync requests.
                TextButton(
                    onClick = { vm.syncNow() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !mic.syncBusy,
                ) {
                    Text(if (mic.syncBusy) "同步中…" else "现在同步")
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The button sends the opposite of the current paused value. The label and the
                // meter only flip once the service emits the new state.
                OutlinedButton(
                    onClick = {
                        vm.setPaused(!paused)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                ) {
                    Text(if (paused) "继续" else "暂停")
                }
                // Setting stopping before calling stopRecording disables this button and starts
                // the stop watchdog above. Clearing stopNote removes any earlier failure message.
                Button(
                    onClick = {
                        stopping = true
                        stopNote = ""
                        vm.stopRecording()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                    enabled = !stopping,
                    colors = ButtonDefaults.buttonColors(containerColor = EchoPalette.red),
                ) {
                    Text(if (stopping) "正在停止…" else "结束并上传")
                }
            }
            Spacer(Modifier.height(6.dp))
            LiteMuted("返回键可以让你继续录并退到后台；要停才按「结束并上传」。")
        }
    }
}

/**
 * Stateless summary shown after a recording ends. It is redrawn from the parent's mic state, so
 * the pending count and error update while uploads continue in the background.
 */
@Composable
private fun FinishedView(
    mic: MicState,
    onSync: () -> Unit,
    onHome: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = EchoPalette.bg) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("录音已结束", style = MaterialTheme.typography.headlineSmall, color = EchoPalette.text)
            Spacer(Modifier.height(12.dp))
            // The message and its colour both depend only on syncPending: any pending segment
            // gives the yellow still-on-phone text.
            val s =
                if (mic.syncPending > 0) {
                    "还有 ${mic.syncPending} 段在手机里，正在后台上传；联网会自动补传。"
                } else {
                    "音频已全部传给电脑，等电脑转写/生成纪要。"
                }
            Text(
                s,
                style = MaterialTheme.typography.bodyMedium,
                color = if (mic.syncPending > 0) EchoPalette.yellow else EchoPalette.muted,
            )
            if (mic.error.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(mic.error, style = MaterialTheme.typography.bodySmall, color = EchoPalette.red)
            }
            Spacer(Modifier.height(24.dp))
            // The retry button appears only while segments are pending and calls the parent's
            // syncNow.
            if (mic.syncPending > 0) {
                OutlinedButton(onClick = onSync) { Text("再试一次补传") }
                Spacer(Modifier.height(8.dp))
            }
            // onHome is the parent's onFinished, the same callback the automatic exit effect
            // calls.
            Button(onClick = onHome, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                Text("回到首页", fontSize = 16.sp)
            }
        }
    }
}
