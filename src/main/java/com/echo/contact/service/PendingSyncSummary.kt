/*
 * Summarises drafts still waiting to upload; hasPending looks only at pending segments, not at
 * draft counts.
 */
package com.echo.contact.service

/**
 * 手机上还没传完的草稿汇总（[MeetingDraftStore.pending]）。
 * [recordingMeetingId] 是本机正在录的那场在服务端的会议 id（还没有就是 null）。
 */
data class PendingSyncSummary(
    val pendingSegments: Int = 0,
    val drafts: Int = 0,
    val totalSegments: Int = 0,
    val recordingDrafts: Int = 0,
    val earliestStartedAt: String = "",
    val recordingMeetingId: Int? = null,
) {
    val hasPending: Boolean get() = pendingSegments > 0
}
