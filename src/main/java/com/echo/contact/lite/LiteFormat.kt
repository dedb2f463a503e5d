/*
 * Plain text formatting for the lite screens: durations, dates, the host of an address, meeting
 * titles, the label and tone of a meeting status, and a transcript built from a detail's lines.
 */
package com.echo.contact.lite

import com.echo.contact.data.dto.MeetingDetail
import com.echo.contact.data.dto.MeetingItem
import com.echo.contact.ui.clockText
import java.net.URI
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The helpers keep no state of their own; only dateTimeText also depends on the device, through
 * its default time zone.
 */
object LiteFormat {
    /**
     * DateTimeFormatter is immutable, so one shared instance is enough; the pattern drops seconds
     * and zone, so 09:30:45 prints as 09:30.
     */
    private val DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** 秒数 → "mm:ss"，满一小时为 "h:mm:ss"；没有、负数或非数为空串。 */
    fun durationText(seconds: Double?): String =
        if (seconds == null || seconds.isNaN() || seconds < 0) "" else clockText(seconds)

    /** ISO 时间（可带时区）→ 本地 "yyyy-MM-dd HH:mm"；解析不了时原样返回。 */
    fun dateTimeText(startedAt: String?): String {
        val raw = startedAt?.trim().orEmpty()
        if (raw.isEmpty()) return ""
        // Two parses in turn: text with an offset is moved to the device zone
        // (2025-03-01T09:30:00+08:00 on a UTC device gives 2025-03-01 01:30), and otherwise the
        // text is read as a local time, with a space first turned into T so 2025-03-01 09:30:00
        // also parses; if both fail, the trimmed text comes back.
        return runCatching {
            OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.systemDefault()).format(DATE_TIME)
        }.recoverCatching { LocalDateTime.parse(raw.replace(' ', 'T')).format(DATE_TIME) }.getOrDefault(raw)
    }

    /** 地址里的主机名，如 http://127.0.0.1:8765 → 127.0.0.1；取不到时原样返回。 */
    fun hostOf(baseUrl: String?): String {
        val raw = baseUrl?.trim().orEmpty()
        // URI throws on malformed text and has a null host when there is no authority
        // (localhost:8765 reads as scheme localhost), so both cases return the trimmed input.
        return runCatching { URI(raw).host }.getOrNull()?.takeIf { it.isNotBlank() } ?: raw
    }

    /**
     * Blank counts as missing, so a title of spaces falls through to the name, then to the
     * placeholder.
     */
    fun meetingTitle(title: String?, name: String?): String =
        title?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() } ?: "未命名会议"

    /**
     * The status is matched trimmed and lowercased (" Done " gives 已完成); an unknown value is
     * returned exactly as given, untrimmed.
     */
    fun statusLabel(status: String?): String = when (status?.trim()?.lowercase()) {
        null, "" -> ""
        "recording" -> "录音中"
        "uploading" -> "上传中"
        "transcribing" -> "转写中"
        "summarizing" -> "生成纪要中"
        "done", "finished", "completed" -> "已完成"
        "failed", "error" -> "失败"
        else -> status
    }

    /** 状态色调：ok / busy / live / error / muted（颜色见 toneColor）。 */
    fun statusTone(status: String?): String = when (status?.trim()?.lowercase()) {
        "done", "finished", "completed" -> "ok"
        "uploading", "transcribing", "summarizing" -> "busy"
        "recording" -> "live"
        "failed", "error" -> "error"
        else -> "muted"
    }

    /** 列表里的状态文案：转写中优先，其次是这台手机还在录的会议。 */
    fun listStatus(item: MeetingItem, transcribing: Boolean, localRecording: Boolean): String = when {
        // Branch order is the priority: transcription wins even when this phone is also recording,
        // and the server status is shown only when neither applies.
        transcribing -> "转写中"
        localRecording -> "本机录制中"
        else -> statusLabel(item.status).ifBlank { "未知" }
    }

    /** 没有逐字稿文件时，用详情里的逐句内容拼出 "[mm:ss] 说话人：内容"。 */
    fun transcriptFromLines(detail: MeetingDetail): String =
        detail.lines.orEmpty().filter { !it.text.isNullOrBlank() }.joinToString("\n") { l ->
            val who = l.speaker?.takeIf { it.isNotBlank() }?.let { "$it：" } ?: ""
            "[${durationText(l.start)}] $who${l.text.orEmpty().trim()}"
        }
}
