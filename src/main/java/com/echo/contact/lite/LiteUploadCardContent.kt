/*
 * Renders the upload settings inside the caller's Column: two switches, a row of segment-length
 * chips, and a pending-segment count with a manual sync button. Each control first writes the
 * choice to LiteUploadPrefs and then to the caller-owned MutableState, so the stored value and the
 * on-screen value change together on every tap. The pending summary and mic state come in as
 * read-only State. The only action sent elsewhere is vm.syncNow().
 */
package com.echo.contact.lite

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.echo.contact.service.MicState
import com.echo.contact.service.PendingSyncSummary
import com.echo.contact.ui.theme.EchoPalette

/** Upload card content: auto-upload, Wi-Fi only, segment length and pending segments. */
@Composable
internal fun ColumnScope.UploadCardContent(
    autoUpload: MutableState<Boolean>,
    context: Context,
    wifiOnly: MutableState<Boolean>,
    segmentSeconds: MutableState<Int>,
    pending: State<PendingSyncSummary>,
    vm: LiteViewModel,
    micState: State<MicState>,
) {
    Text("上传", style = MaterialTheme.typography.titleSmall)
    LiteMuted("录音先存在手机里；这里决定什么时候往电脑传。")
    Spacer(Modifier.height(8.dp))
    LiteSwitchRow(
        "自动补传",
        "录完/封段后自动把欠的段传到电脑",
        autoUpload.value,
        {
            // A new LiteUploadPrefs is built from context on each tap. autoUploadAsked is set to
            // true whichever way the switch goes, so turning it off still counts as having
            // answered.
            val prefs = LiteUploadPrefs(context)
            prefs.autoUpload = it
            prefs.autoUploadAsked = true
            autoUpload.value = it
        },
    )
    LiteSwitchRow(
        "仅 Wi-Fi 补传",
        "移动网络下不传，等连上 Wi-Fi",
        wifiOnly.value,
        {
            LiteUploadPrefs(context).wifiOnly = it
            wifiOnly.value = it
        },
    )
    Spacer(Modifier.height(12.dp))
    Text("分段时长", style = MaterialTheme.typography.bodyMedium)
    LiteMuted("与电脑一致默认 10 分钟；改完下次开录生效。")
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is selected only when segmentSeconds equals its value exactly, so a stored value
        // outside this list, such as 120, leaves every chip unselected. The row scrolls sideways
        // so all five chips fit on narrow screens.
        listOf(15 to "15 秒", 30 to "30 秒", 60 to "1 分钟", 300 to "5 分钟", 600 to "10 分钟").forEach { (sec, label) ->
            FilterChip(
                selected = segmentSeconds.value == sec,
                onClick = {
                    LiteUploadPrefs(context).segmentSeconds = sec
                    segmentSeconds.value = sec
                },
                label = { Text(label, maxLines = 1) },
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("待补传", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.weight(1f))
        Text(
            "${pending.value.pendingSegments} 段",
            color = if (pending.value.hasPending) EchoPalette.yellow else EchoPalette.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // hasPending drives both this branch and the count's yellow or muted colour. While micState
    // reports syncBusy, the button is disabled and shows its busy label, so taps during a sync
    // never call syncNow.
    if (pending.value.hasPending) {
        LiteMuted("还有 ${pending.value.pendingSegments} 段在手机里，联网后会自动补传。")
        Spacer(Modifier.height(6.dp))
        OutlinedButton(
            onClick = { vm.syncNow() },
            enabled = !micState.value.syncBusy,
        ) {
            Text(if (micState.value.syncBusy) "补传中…" else "立即补传到电脑")
        }
    } else {
        LiteMuted("目前没有待补传的分段。")
    }
}
