/*
 * Builds the segment rows shown for a meeting by merging server-reported segments, parsed from
 * JSON, with locally recorded segments the server has not yet acknowledged. Callers parse with
 * fromJson, collect local pending segments with localPendingOf, then pass both to rows. Every
 * function is stateless.
 */
package com.echo.contact.lite

import com.echo.contact.service.MeetingDraft
import com.google.gson.Gson

/**
 * 分段纯逻辑：解析/合并。
 */
object LiteSegments {

    /** 解析 JSON 中的 segments 字段；空白或解析失败时返回空列表 */
    fun fromJson(raw: String): List<LiteMeetingSegment> {
        if (raw.isBlank()) return emptyList()
        // Malformed JSON throws inside Gson and becomes an empty list, and a null parse result or
        // a null segments field also gives an empty list.
        return runCatching {
            Gson().fromJson(raw, LiteSegmentsPayload::class.java)?.segments ?: emptyList()
        }.getOrElse { emptyList() }
    }

    /**
     * 从本地草稿提取待补传段：只在草稿已关联服务端会议（serverMeetingId > 0）
     * 时提供，取序号大于已确认段数的段。
     */
    fun localPendingOf(draft: MeetingDraft?): List<LiteLocalSegment> {
        if (draft == null || draft.serverMeetingId <= 0L) return emptyList()
        return draft.segments
            .filter { it.seq > draft.acknowledgedSegments }
            .map { LiteLocalSegment(it.seq, it.startOffsetSeconds, it.durationSeconds) }
    }

    /**
     * 合并远端段与本地待补传段，按索引排序。
     *
     * 行数取 [segmentCount]、远端最大索引、本地最大索引三者中的最大值；
     * 远端和本地都没有的索引用无时间轴的占位行补齐。
     */
    fun rows(
        remote: List<LiteMeetingSegment>,
        localPending: List<LiteLocalSegment> = emptyList(),
        segmentCount: Int = 0,
    ): List<LiteSegmentRow> {
        val byIndex = linkedMapOf<Int, LiteSegmentRow>()
        // Remote rows take precedence over local ones at the same index, and indexes of 0 or below
        // are dropped.
        for (seg in remote.filter { it.index > 0 }) {
            byIndex[seg.index] = LiteSegmentRow(
                index = seg.index, start = seg.start, end = seg.end, duration = seg.duration,
                pending = false, hasTiming = true,
            )
        }
        val validLocal = localPending.filter { it.index > 0 }
        // For example, segmentCount 5, remote max 3 and local max 4 give rows 1..5, with index 5
        // as a placeholder.
        val maxIdx = maxOf(
            segmentCount.coerceAtLeast(0),
            remote.maxOfOrNull { it.index } ?: 0,
            validLocal.maxOfOrNull { it.index } ?: 0,
        )
        val localMap = validLocal.associateBy { it.index }
        // When maxIdx is 0 this range is empty, so empty inputs return an empty list.
        for (idx in 1..maxIdx) {
            if (byIndex.containsKey(idx)) continue
            val localSeg = localMap[idx]
            byIndex[idx] = if (localSeg != null) {
                // Local segments store only a start and a duration, so end is derived as start
                // plus duration.
                LiteSegmentRow(
                    index = idx,
                    start = localSeg.start,
                    end = localSeg.start + localSeg.duration,
                    duration = localSeg.duration,
                    pending = true,
                    hasTiming = true,
                )
            } else {
                LiteSegmentRow(
                    index = idx, start = 0.0, end = 0.0, duration = 0.0,
                    pending = false, hasTiming = false,
                )
            }
        }
        // Sorting is needed because remote entries were inserted in input order before the gaps
        // were filled.
        return byIndex.values.sortedBy { it.index }
    }

}
