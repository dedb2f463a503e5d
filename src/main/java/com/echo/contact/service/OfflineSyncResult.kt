package com.echo.contact.service

/** 一轮同步的结果. */
data class OfflineSyncResult(
    val phase: OfflinePhase = OfflinePhase.IDLE,
    val drafts: Int = 0,
    val confirmedSegments: Int = 0,
    val totalSegments: Int = 0,
    val pendingSegments: Int = 0,
    val stopped: Boolean = false,
    val roundSucceeded: Int = 0,
    val roundFailed: Int = 0,
    val note: String = "",
    val manual: Boolean = false,
    val failure: SyncFailureDetail? = null,
) {
    /**
     * 折叠成最终状态.
     *
     * [retentionNote] 是调用方算好的缓存清理说明,这里只透传.
     * 录制中时段数优先用活跃草稿的;[note] 为空时用 [fallbackNote]。
     */
    fun toState(
        active: MeetingDraft? = null,
        fallbackNote: String = "",
        retentionNote: String = "",
    ) = OfflineSyncState(
        phase = phase,
        clientId = active?.clientId.orEmpty(),
        pendingSegments = if (phase == OfflinePhase.RECORDING_LOCAL && active != null) active.pendingSegments else pendingSegments,
        confirmedSegments = if (phase == OfflinePhase.RECORDING_LOCAL && active != null) active.confirmedSegments else confirmedSegments,
        totalSegments = if (phase == OfflinePhase.RECORDING_LOCAL && active != null) active.segments?.size ?: totalSegments else totalSegments,
        drafts = drafts,
        stopped = stopped,
        retentionNote = retentionNote,
        note = note.ifBlank { fallbackNote },
        failure = failure,
        manual = manual,
    )
}
