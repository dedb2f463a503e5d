package com.echo.contact.lite

import com.echo.contact.data.dto.MeetingItem
import com.echo.contact.data.dto.TranscribeProgress

/**
 * 会议列表界面状态。
 *
 * @param items 会议列表。
 * @param transcribe 按字符串键索引的转写进度。
 * @param loading 是否加载中。
 * @param error 出错时的提示；无错误时为 null。
 */
data class LiteMeetingsState(
    val items: List<MeetingItem> = emptyList(),
    val transcribe: Map<String, TranscribeProgress> = emptyMap(),
    val loading: Boolean = false,
    val error: String? = null,
)
