/*
 * Records where a sync failed and the facts around it, so the details can be shown or copied;
 * stage names come from SyncStage.wire.
 */
package com.echo.contact.service

/** 失败发生在哪一步；[wire] 是复制给人看的短名。 */
enum class SyncStage(val wire: String) {
    START("start"),
    SEGMENT("segment"),
    RECONCILE("reconcile"),
    STOP("stop"),
    /**
     * Default stage when the failing step is not known.
     */
    UNKNOWN("unknown"),
}

/** 一次同步失败的病历：哪一步、第几段、HTTP 码、服务端 code/原话、段大小与文件名、哪一场、何时。 */
data class SyncFailureDetail(
    val kind: SyncFailure,
    val stage: SyncStage = SyncStage.UNKNOWN,
    val seq: Int = 0,
    val httpCode: Int = 0,
    val code: String = "",
    val detail: String = "",
    val bytes: Long = 0L,
    val fileName: String = "",
    val clientId: String = "",
    /** [MeetingDraftStore.ISO] 格式的失败时间。 */
    val capturedAt: String = "",
)
