/*
 * Like SegmentOutcome, but both variants carry seq so each result names its segment, and Ok has no
 * duplicate flag.
 */
package com.echo.contact.service

/** 上传一个分段（带序号）的结果 */
sealed interface SegmentShipOutcome {
    data class Ok(
        val seq: Int,
        val serverMeetingId: Int = 0,
        val serverCount: Int? = null,
    ) : SegmentShipOutcome

    data class Failed(
        val seq: Int,
        val failure: SyncFailure,
        val note: String,
        val retryable: Boolean,
        val detail: SyncFailureDetail? = null,
    ) : SegmentShipOutcome
}
