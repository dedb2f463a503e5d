/*
 * Builds the lite app's settings page as one Compose screen with four sections: pairing,
 * microphone input, upload and an about line. Pairing state comes from the view model, while
 * recorder state and the pending-upload summary come from flows on MeetingMicService, so the page
 * redraws when the service changes them. Most controls keep a local copy of a value from AppPrefs
 * and write it back when the user acts; the segment length is also pushed to the running service.
 * A local LiteMicTester runs the four-second test recording and is stopped when the screen leaves
 * composition.
 */
package com.echo.contact.lite

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.echo.contact.audio.InputDevices
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.MeetingMicService
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.delay

@Composable
fun LiteSettingsScreen(vm: LiteViewModel, onBack: () -> Unit, onRepair: () -> Unit) {
    val ctx = LocalContext.current
    // Collected with collectAsState, so each new value from the view model or the service
    // recomposes the screen.
    val pair by vm.pair.collectAsState()
    val st by MeetingMicService.state.collectAsState()
    val pending by MeetingMicService.pendingSummary.collectAsState()

    // Mic source
    var inputId by remember { mutableStateOf(AppPrefs.inputDeviceId(ctx)) }
    // Opens the device picker dialog declared after the main column; the dialog clears it on
    // dismiss or on a pick.
    var showDevicePicker by remember { mutableStateOf(false) }
    // Read once, when the screen is first composed, and reused every time the picker opens.
    val devices = remember { InputDevices.list(ctx) }
    // Keyed on inputId, so the label is rebuilt only after a pick changes the id; describe itself
    // takes no id.
    val currentInputLabel = remember(inputId) { InputDevices.describe(ctx) }

    // Mic gain.
    var gainDb by remember { mutableStateOf(AppPrefs.micGainDb(ctx)) }

    // Mic test.
    val tester = remember { LiteMicTester(ctx) }
    // Stops any test recording when the screen is disposed, so leaving mid-test does not leave the
    // tester running.
    DisposableEffect(Unit) { onDispose { tester.stop() } }
    val testing by tester.running.collectAsState()
    val level by tester.level.collectAsState()
    // The test records four seconds, then stops by itself.
    LaunchedEffect(testing) { if (testing) { delay(4_000); tester.stop() } }
    // Runs only after the system permission prompt: a grant starts the test at once, a refusal
    // shows a short toast and nothing else.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) tester.start() else Toast.makeText(ctx, "没有麦克风权限", Toast.LENGTH_SHORT).show()
    }

    // Recording / upload.
    var segSec by remember { mutableStateOf(AppPrefs.segmentSeconds(ctx)) }
    // Local mirrors of the saved switch values; each switch updates its mirror and saves to
    // AppPrefs in the same callback.
    var autoUp by remember { mutableStateOf(AppPrefs.autoUpload(ctx)) }
    var wifiOnly by remember { mutableStateOf(AppPrefs.wifiOnly(ctx)) }

    // Shows the unbind confirmation dialog; unbinding itself happens only on confirm.
    var confirmDisconnect by remember { mutableStateOf(false) }
    val appVer = remember {
        // Falls back to a fixed label if the package lookup throws or gives a null versionName.
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "1.0-lite"
    }

    Column(Modifier.fillMaxSize().background(EchoPalette.bg)) {
        LiteTopBar("设置", onBack)
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── 连接 ──
            item {
                LiteSection("连接和配置", "配置成功后，录音会直接回到这台设备上传。") {
                    Text(if (pair.paired) "这台设备：${pair.name}" else "这台设备：未配置", style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    LiteAction("连接配置码", Icons.Rounded.Link, onRepair)
                    LiteAction("解绑并回到配置界面", Icons.Rounded.LinkOff,
                        tone = MaterialTheme.colorScheme.error) { confirmDisconnect = true }
                }
            }

            // ── 输入 ──
            item {
                LiteSection("输入", "默认录制手机和耳机都能收到的声音。选择外接设备后，耳机通话可能先断开播放再连回。") {
                    Text("当前麦克风：$currentInputLabel", style = MaterialTheme.typography.bodyMedium)
                    // Shows the service's state enum name in lower case.
                    LiteMuted(st.state.name.lowercase())
                    Spacer(Modifier.height(12.dp))
                    LiteAction("选择麦克风", Icons.Rounded.Mic) { showDevicePicker = true }
                    Spacer(Modifier.height(12.dp))
                    Text("麦克风增益：一般不用调整：$gainDb dB", style = MaterialTheme.typography.bodyMedium)
                    // With 0 to 24 and 23 steps the slider has 25 stops, one per whole dB; the
                    // value is saved only when the drag ends, not on every move.
                    Slider(
                        value = gainDb.toFloat(), onValueChange = { gainDb = it.toInt() },
                        valueRange = 0f..24f, steps = 23,
                        onValueChangeFinished = { AppPrefs.saveMicGainDb(ctx, gainDb) },
                    )
                    LiteMuted("录制时一直开到最大（24 dB）。这里只保存参数，配置码连接后再生效。")
                    // While the tester runs, the button is swapped for a level bar, so a second
                    // test cannot start.
                    if (!testing) {
                        // Starts at once if RECORD_AUDIO is already granted, otherwise asks for it
                        // through the launcher above.
                        LiteAction("试录 4 秒", Icons.Rounded.PlayArrow, onClick = {
                            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                                PackageManager.PERMISSION_GRANTED
                            if (granted) tester.start() else micPerm.launch(Manifest.permission.RECORD_AUDIO)
                        })
                    } else {
                        LinearProgressIndicator(progress = { level }, modifier = Modifier.fillMaxWidth())
                        Spacer(Modifier.height(4.dp)); LiteMuted("正在录制 4 秒…")
                    }
                }
            }

            // ── 上传 ──
            item {
                LiteSection("上传", "录音后自动传给 Hermes Agent") {
                    LiteSwitchRow("录音后自动上传", "断网时后续自动上传", autoUp) { autoUp = it; AppPrefs.saveAutoUpload(ctx, it) }
                    Spacer(Modifier.height(12.dp))
                    LiteSwitchRow("只在 Wi-Fi 下上传", "开启后流量不会消耗", wifiOnly) { wifiOnly = it; AppPrefs.saveWifiOnly(ctx, it) }
                    Spacer(Modifier.height(12.dp))
                    Text("每 ${segSec / 60} 分钟切一段", style = MaterialTheme.typography.bodyMedium)
                    // From 60 to 600 with 8 steps gives 10 stops, 60 seconds apart; for example
                    // 300 shows as 300 / 60 = 5 minutes. When the drag ends the value is saved and
                    // also sent to the service.
                    Slider(
                        value = segSec.toFloat(), onValueChange = { segSec = it.toInt() },
                        valueRange = 60f..600f, steps = 8,
                        onValueChangeFinished = { AppPrefs.saveSegmentSeconds(ctx, segSec); MeetingMicService.setSegmentSeconds(segSec) },
                    )
                    // The retry block appears only when there are waiting or failed segments.
                    if (pending.pendingSegments > 0 || st.failedSegments > 0) {
                        Spacer(Modifier.height(12.dp))
                        LiteMuted("待上传 ${pending.pendingSegments} 段 · 失败 ${st.failedSegments} 段")
                        Spacer(Modifier.height(8.dp))
                        // Sends the service its retry intent through startService; this screen
                        // does not wait for a result.
                        LiteAction("全部重试", Icons.Rounded.Refresh) { ctx.startService(MeetingMicService.retryIntent(ctx)) }
                    }
                }
            }

            // ── 关于 ──
            item { LiteSection("关于") { LiteMuted("Root Sound Recorder 協同錄製工具"); LiteMuted("Echo Contact · $appVer") } }
        }
    }

    if (showDevicePicker) {
        // onPick updates the local id, saves it and closes the dialog; dismiss only closes it.
        InputDeviceDialog(devices = devices, selectedId = inputId,
            onDismiss = { showDevicePicker = false },
            onPick = { id ->
                inputId = id; AppPrefs.saveInputDeviceId(ctx, id)
                showDevicePicker = false
            })
    }
    if (confirmDisconnect) {
        // Confirm calls vm.disconnect and then closes the dialog; cancel or tapping outside only
        // closes it.
        AlertDialog(onDismissRequest = { confirmDisconnect = false },
            title = { Text("解绑这台设备？") },
            text = { Text("解绑后需要重新连接配置码。") },
            confirmButton = { TextButton({ vm.disconnect(); confirmDisconnect = false }) { Text("解绑") } },
            dismissButton = { TextButton({ confirmDisconnect = false }) { Text("取消") } },
        )
    }
}

/**
 * A label with a muted detail line on the left and a switch on the right; the switch is
 * controlled, so the caller must store the new value for it to move.
 */
@Composable
fun LiteSwitchRow(label: String, detail: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Text(label, style = MaterialTheme.typography.bodyMedium); LiteMuted(detail) }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Lists the given input devices plus a follow-system entry; the selected row is the one whose id
 * equals selectedId.
 */
@Composable
private fun InputDeviceDialog(
    devices: List<AudioDeviceInfo>, selectedId: Int,
    onDismiss: () -> Unit, onPick: (Int) -> Unit,
) {
    AlertDialog(onDismissRequest = onDismiss, title = { Text("选择麦克风") }, text = {
        Column {
            // The id -1 stands for following the system, and it is what onPick receives for this
            // row.
            DeviceRow("跟随系统", selectedId == AppPrefs.FOLLOW_SYSTEM) { onPick(AppPrefs.FOLLOW_SYSTEM) }
            // Rows are matched by AudioDeviceInfo.id, so the saved id selects a row only if that
            // device is in the list.
            devices.forEach { d -> DeviceRow(InputDevices.labelOf(d), selectedId == d.id) { onPick(d.id) } }
            // The follow-system row still shows when the list is empty, so the user can always
            // pick it.
            if (devices.isEmpty()) LiteMuted("现在看不到可用麦克风")
        }
    }, confirmButton = { TextButton(onDismiss) { Text("取消") } })
}

@Composable
private fun DeviceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row and its radio button share onClick, so a tap anywhere on the row picks that
    // device.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.size(4.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
