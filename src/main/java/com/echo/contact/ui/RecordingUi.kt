/*
 * Small pieces of the recording screen: the clock and segment texts, the status line and title,
 * and a level meter that draws the recent levels as bars (its semantics carry the current level).
 */
package com.echo.contact.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import com.echo.contact.ui.theme.EchoPalette

private const val METER_BARS = 48

/** 秒数 → "mm:ss"，满一小时为 "h:mm:ss"；负数或非数按 0。 */
internal fun clockText(seconds: Double): String {
    val s = if (seconds.isNaN() || seconds < 0) 0L else seconds.toLong()
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s % 3600 / 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)
}

/** 录音时钟：服务报的已录秒数（暂停不计）；还没开始（没有 [startedAt]）时是 00:00。 */
fun elapsedLabel(elapsedSeconds: Double, startedAt: Long?, nowMs: Long): String =
    clockText(if (startedAt == null) 0.0 else elapsedSeconds)

/** 本段进度，如「本段 00:12 / 00:15」；不知道分段长度时为空串（不显示）。 */
fun segmentProgressText(segmentElapsedSeconds: Double, segmentSeconds: Int): String =
    if (segmentSeconds <= 0) "" else "本段 ${clockText(segmentElapsedSeconds)} / ${clockText(segmentSeconds.toDouble())}"

/** 没有同步说明时的状态行：[total] 段里还有 [pending] 段在手机里。 */
fun recordingStatusLine(total: Int, pending: Int): String = when {
    total <= 0 -> "录音中，每段录完先存手机"
    pending <= 0 -> "已录 $total 段，都已传给电脑"
    else -> "已录 $total 段，$pending 段在手机里等上传"
}

fun recordingTitle(paused: Boolean): String = if (paused) "已暂停" else "录音中"

/**
 * 电平条：最近的电平（0..1）画成一排竖条；暂停时用黄色。A new [startedAt] starts a fresh history.
 */
@Composable
fun RecordingLevelMeter(
    normalized: Float,
    paused: Boolean,
    startedAt: Long?,
    modifier: Modifier = Modifier,
    testTag: String? = null,
) {
    val history = remember(startedAt) { mutableStateListOf<Float>() }
    LaunchedEffect(normalized, startedAt) {
        history.add(if (paused) 0f else normalized.coerceIn(0f, 1f))
        while (history.size > METER_BARS) history.removeAt(0)
    }
    val level = normalized.coerceIn(0f, 1f)
    Canvas(
        modifier
            .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
            .semantics { progressBarRangeInfo = ProgressBarRangeInfo(level, 0f..1f) },
    ) {
        val step = size.width / METER_BARS
        val mid = size.height / 2
        val color = if (paused) EchoPalette.yellow else EchoPalette.red
        history.forEachIndexed { i, v ->
            // A quiet bar still shows as a thin line; sqrt lifts soft speech into view.
            val h = maxOf(2f, kotlin.math.sqrt(v) * size.height) / 2
            val x = (METER_BARS - history.size + i) * step + step / 2
            drawLine(color, Offset(x, mid - h), Offset(x, mid + h), strokeWidth = step * 0.6f)
        }
    }
}
