/*
 * Renders the microphone card's controls inside a caller's Column, reading mic, testing and level
 * state passed in and writing back only through showDevices, gainDb, AppPrefs and the tester. The
 * device button just flips showDevices. Gain chips update the local state and persist the choice
 * together. The level test starts only when RECORD_AUDIO is already granted; otherwise the
 * caller's permission launcher asks for it.
 */
package com.echo.contact.lite

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.MicState
import com.echo.contact.ui.RecordingLevelMeter
import com.echo.contact.ui.theme.EchoPalette

/**
 * "麦克风"卡的音频输入内容：输入设备显示/切换、增益（作用于下次开录）、输入电平测试。
 */
@Composable
private fun ColumnScope.MicCardContent(
  inputDesc: String,
  mic: State<MicState>,
  showDevices: MutableState<Boolean>,
  gainDb: MutableState<Int>,
  context: Context,
  testing: State<Boolean>,
  level: State<Float>,
  tester: LiteMicTester,
  micPerm: ManagedActivityResultLauncher<String, Boolean>,
) {
  Text("麦克风", style = MaterialTheme.typography.titleSmall)
  Spacer(Modifier.height(6.dp))
  LiteMuted(inputDesc)
  // The warning appears only while a recording is active, because device and gain changes wait for
  // the next start.
  if (mic.value.active) {
    LiteMuted("录音中：输入设备与增益下次开录生效", color = EchoPalette.yellow)
  }
  Spacer(Modifier.height(8.dp))
  // remember keeps a single lambda across recompositions. It captures the MutableState object
  // rather than its value, so each click still reads the current value.
  val toggleDevices = remember { { showDevices.value = !showDevices.value } }
  OutlinedButton(onClick = toggleDevices) { Text("输入设备") }

  Spacer(Modifier.height(14.dp))
  Text("增益", style = MaterialTheme.typography.bodyMedium)
  LiteMuted("手机离说话人远时加一点；0 dB 表示不改动采集到的样本。")
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // Each choice gets a chip, and selection uses exact equality, so a stored gain outside
    // MIC_GAIN_DB_CHOICES leaves every chip unselected.
    AppPrefs.MIC_GAIN_DB_CHOICES.forEach { db ->
      FilterChip(
        selected = gainDb.value == db,
        onClick = {
          gainDb.value = db
          AppPrefs.saveMicGainDb(context, db)
        },
        label = { Text("$db dB") },
      )
    }
  }

  Spacer(Modifier.height(14.dp))
  Text("输入电平测试", style = MaterialTheme.typography.bodyMedium)
  // The meter and Stop button show only while testing is true, and level.value goes to the meter
  // unchanged as its normalized input.
  if (testing.value) {
    Spacer(Modifier.height(6.dp))
    Box(Modifier.fillMaxWidth().height(56.dp)) {
      RecordingLevelMeter(
        normalized = level.value,
        paused = false,
        startedAt = null,
        testTag = "lite-settings-mic-test",
        modifier = Modifier.fillMaxSize(),
      )
    }
    OutlinedButton(onClick = { tester.stop() }) { Text("停止") }
  } else {
    OutlinedButton(
      onClick = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
        ) {
          tester.start()
        } else {
          // This click does not start the test; it only launches the permission request.
          micPerm.launch(Manifest.permission.RECORD_AUDIO)
        }
      },
    ) { Text("测试麦克风") }
  }
}
