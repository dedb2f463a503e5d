/*
 * Draws one meeting from the view model's detail and playback flows: title and meta, loading and
 * error states, and two tabs. The summary tab shows the summary page (LiteMermaid) in a WebView,
 * then the topics and the transcript; the segments tab lists the segment rows with their playback
 * status and, while a segment is current, a bar with pause/continue. Refresh, share and save go
 * back to the view model, which answers through its state and events.
 */
package com.echo.contact.lite

import android.annotation.SuppressLint
import android.webkit.WebView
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 会议详情：纪要 / 话题 / 逐字稿，分段回放，分享和保存。 */
@Composable
fun LiteMeetingDetailScreen(vm: LiteViewModel, id: Int, onBack: () -> Unit) {
    val st by vm.detail.collectAsState()
    val playback by vm.playback.collectAsState()
    // The tab is saved as its Int index so rememberSaveable can keep it across recreation;
    // LiteTabs.of turns it back into the enum where needed.
    var tab by rememberSaveable { mutableIntStateOf(LiteDetailTab.SUMMARY.index) }
    // Null until the detail has loaded, so the title shows empty and the meta line is skipped.
    val d = st.detail

    Column(Modifier.fillMaxSize().background(EchoPalette.bg)) {
        // Refresh uses the id this screen was opened with, while share and save take no id and act
        // on whatever the view model holds as current.
        LiteTopBar(
            title = d?.let { LiteFormat.meetingTitle(it.title, it.name) } ?: "",
            onBack = onBack,
            trailing = {
                TextButton(onClick = { vm.refreshMeeting(id) }) { Text("刷新", color = EchoPalette.accent) }
                TextButton(onClick = { vm.shareCurrent() }) { Text("分享", color = EchoPalette.accent) }
                TextButton(onClick = { vm.saveCurrent() }) { Text("保存", color = EchoPalette.accent) }
            },
        )
        // Blank parts are dropped before joining, so a detail without a duration shows "2025-03-01
        // 09:30 · 已完成" with no empty separator.
        if (d != null) {
            LiteMuted(
                listOf(LiteFormat.dateTimeText(d.startedAt), LiteFormat.durationText(d.durationSeconds), LiteFormat.statusLabel(d.status))
                    .filter { it.isNotBlank() }.joinToString(" · "),
            )
        }
        // The tab labels get the segment count, so they update as st.segments changes.
        TabRow(selectedTabIndex = tab, containerColor = EchoPalette.bg) {
            LiteDetailTab.entries.forEach { t ->
                Tab(selected = tab == t.index, onClick = { tab = t.index }, text = { Text(LiteTabs.label(t, st.segments.size)) })
            }
        }
        // The bar appears only on the segments tab, and only when LitePlayback.showBar allows it
        // for the current playback.
        if (LiteTabs.of(tab) == LiteDetailTab.SEGMENTS && LitePlayback.showBar(playback)) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(LitePlayback.activeLabel(playback), color = EchoPalette.text, modifier = Modifier.weight(1f))
                // The button exists only while playing or paused; any other status shows just the
                // label, and the button text names the action a tap takes.
                if (playback.status == LitePlaybackStatus.PLAYING || playback.status == LitePlaybackStatus.PAUSED) {
                    TextButton(onClick = { vm.toggleSegmentPause() }) {
                        Text(if (playback.status == LitePlaybackStatus.PAUSED) "继续" else "暂停", color = EchoPalette.accent)
                    }
                }
            }
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The branch order matters: an error hides the content even when an earlier detail is
            // still held, and the loading card shows only when there is neither an error nor a
            // detail.
            when {
                st.error != null -> item { LiteCard { LiteMuted(st.error ?: "", color = EchoPalette.red) } }
                d == null -> item { LiteCard { LiteMuted("正在加载…") } }
                LiteTabs.of(tab) == LiteDetailTab.SUMMARY -> {
                    item {
                        LiteCard {
                            // A blank summary falls back to the view model's note, then to a fixed
                            // placeholder.
                            if (st.summary.isNotBlank()) SummaryPage(st.summary)
                            else LiteMuted(st.summaryNote ?: "（暂无纪要）")
                        }
                    }
                    // The topics section is left out entirely when there are no topics, rather
                    // than shown empty.
                    if (st.topics.isNotEmpty()) item {
                        LiteSection("语义分段") {
                            // Title and range are joined with blank parts dropped, so a topic
                            // without a range shows just its title.
                            st.topics.forEach { t ->
                                Text(listOf(t.title, t.rangeText()).filter { it.isNotBlank() }.joinToString(" "), color = EchoPalette.text,
                                    style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                if (t.summary.isNotBlank()) LiteMuted(t.summary)
                                Spacer(Modifier.height(6.dp))
                            }
                        }
                    }
                    item {
                        LiteSection("完整转写") {
                            Text(st.transcript.ifBlank { "（暂无转写）" }, color = EchoPalette.text, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                else -> items(st.segments, key = { it.index }) { row ->
                    val status = LitePlayback.rowStatus(playback, row.index)
                    // A tap passes only the row index; the view model decides whether that starts,
                    // switches or pauses playback. Rows are keyed by index, so each row keeps its
                    // identity when the list changes.
                    LiteCard(Modifier.clickable { vm.onSegmentTap(row.index) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("第 ${row.index} 段", color = EchoPalette.text, style = MaterialTheme.typography.titleSmall)
                            Spacer(Modifier.weight(1f))
                            // Rows the desktop has not received yet are yellow; all others are
                            // green.
                            Text(row.uploadLabel, color = if (row.pending) EchoPalette.yellow else EchoPalette.green,
                                style = MaterialTheme.typography.labelMedium)
                        }
                        LiteMuted("${row.rangeText} · ${row.durationText}")
                        // Rows for which rowStatus gives null get no status line; the colour
                        // follows the overall playback status, so the text is red only while it is
                        // ERROR.
                        if (status != null) {
                            LiteMuted(status, color = if (playback.status == LitePlaybackStatus.ERROR) EchoPalette.red else EchoPalette.accent)
                        }
                    }
                }
            }
        }
    }
}

/** 纪要页（LiteMermaid.summaryPage）放进 WebView；mermaid 脚本在 IO 线程读。 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun SummaryPage(summary: String) {
    val context = LocalContext.current
    // Keyed on the summary text, so the page is rebuilt only when the summary changes; it stays
    // null until the first build finishes.
    val html by produceState<String?>(null, summary) {
        value = withContext(Dispatchers.IO) {
            val rendered = LiteMarkdown.render(summary)
            // The mermaid script is read from assets only when the rendered HTML holds a mermaid
            // block; otherwise an empty script is passed.
            LiteMermaid.summaryPage(rendered, if (LiteMermaid.hasChart(rendered)) LiteAssets.mermaidJs(context) else "")
        }
    }
    // Nothing is drawn until the page is ready; this returns early from the composable.
    val page = html ?: return
    // The WebView is created once in factory with JavaScript on so mermaid can run; the page is
    // loaded in update, so a rebuilt page reaches the same view, and utf-8 is given so the Chinese
    // text decodes correctly.
    AndroidView(
        factory = { WebView(it).apply { settings.javaScriptEnabled = true } },
        update = { it.loadDataWithBaseURL(null, page, "text/html", "utf-8", null) },
        modifier = Modifier.fillMaxWidth(),
    )
}
