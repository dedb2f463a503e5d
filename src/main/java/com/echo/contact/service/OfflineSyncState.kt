/*
 * Immutable snapshot of offline sync progress, with segment counts, failure detail and next retry
 * time; its two flags derive from phase alone.
 */
package com.echo.contact.service

/** 离线同步状态 */
data class OfflineSyncState(
    val phase: OfflinePhase = OfflinePhase.IDLE,
    val clientId: String = "",
    val pendingSegments: Int = 0,     // 待上传的分段数
    val confirmedSegments: Int = 0,   // 服务器确认收下的分段数
    val totalSegments: Int = 0,
    val drafts: Int = 0,              // 离线草稿数
    val recordingSeconds: Double = 0.0,
    val stopped: Boolean = false,     // 已停止
    val retentionNote: String = "",
    val note: String = "",
    val failure: SyncFailureDetail? = null,
    val nextAttemptAt: Long? = null,
    val manual: Boolean = false,
) {
    /**
     * True only in the UPLOADING phase.
     */
    val busy: Boolean get() = phase == OfflinePhase.UPLOADING
    /**
     * Any phase other than IDLE counts, so busy always implies hasWork.
     */
    val hasWork: Boolean get() = phase != OfflinePhase.IDLE
}
