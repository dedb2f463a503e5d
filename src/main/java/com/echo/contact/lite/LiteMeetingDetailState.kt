package com.echo.contact.lite

import com.echo.contact.data.dto.MeetingDetail

/**
 * 会议详情界面状态（loadDetail 按位置传参，顺序不可改）。
 *
 * @param summary 纪要 Markdown；没有时为空串，[summaryNote] 说明原因。
 * @param segments 远端段与本地待补传段合并后的行。
 */
data class LiteMeetingDetailState(
    val id: Int = 0,
    val loading: Boolean = false,
    val detail: MeetingDetail? = null,
    val summary: String = "",
    val summaryNote: String? = null,
    val topics: List<LiteTopic> = emptyList(),
    val transcript: String = "",
    val segments: List<LiteSegmentRow> = emptyList(),
    val error: String? = null,
)
