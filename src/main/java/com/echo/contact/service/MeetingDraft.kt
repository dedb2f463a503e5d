/*
 * Describes a meeting recorded on the phone: the draft with its segments and pauses, and
 * ActiveDraft, a process-wide holder of the draft being recorded. The confirmed and pending counts
 * come from comparing each segment's seq with acknowledgedSegments; with segments 1 to 5 and
 * acknowledgedSegments 3, confirmed is 3 and pending is 2.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat

/**
 * 一场在手机上录的会议草稿（[MeetingDraftStore] 存盘）。[acknowledgedSegments] 是服务端已连续确认到的
 * 段序号（只增不减）；[uploaded] 只在服务端确认收尾（stop）之后才为 true。时间都是 [MeetingDraftStore.ISO]。
 */
data class MeetingDraft(
    val clientId: String = "",
    val name: String = "",
    val serverMeetingId: Int = 0,
    val segments: List<DraftSegment> = emptyList(),
    val acknowledgedSegments: Int = 0,
    val uploaded: Boolean = false,
    /** 服务端确认收尾的时间：保留天数从这里算。 */
    val uploadedAt: String = "",
    val recording: Boolean = false,
    val startedAt: String = "",
    val endedAt: String? = null,
    /** 结束时间是按最后一段推的（录音进程被打断）。 */
    val endedAtInferred: Boolean = false,
    val source: String = "phone",
    val durationSeconds: Double = 0.0,
    val pauses: List<DraftPause> = emptyList(),
    val pauseNote: String = "",
) {
    /** 已被服务端确认的段数。 */
    val confirmedSegments: Int get() = segments.count { it.seq <= acknowledgedSegments }

    /** 还在手机里、没被确认的段数。 */
    val pendingSegments: Int get() = segments.count { it.seq > acknowledgedSegments }
}

/** 草稿里的一段：[file] 是草稿目录里的文件名，时间是相对会议开始的秒数。 */
data class DraftSegment(
    val seq: Int = 0,
    val file: String = "",
    val format: SegmentFormat = SegmentFormat.WAV,
    val startOffsetSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
)

/** 一次暂停：从会议开始后第 [from] 秒到第 [to] 秒。 */
data class DraftPause(
    val from: Double = 0.0,
    val to: Double = 0.0,
)

/** 正在录的那份草稿（内存里的最新副本）。 */
object ActiveDraft {
    /**
     * Volatile, so a draft set on the recording thread is seen by readers on other threads without
     * a lock.
     */
    @Volatile
    var current: MeetingDraft? = null
        /**
         * The setter is private, so every write goes through set.
         */
        private set

    fun set(draft: MeetingDraft?) {
        current = draft
    }
}
