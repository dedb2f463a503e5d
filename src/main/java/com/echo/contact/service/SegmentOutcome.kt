/*
 * Result of one segment upload: Ok carries server data and a duplicate flag, while Failed says
 * whether retrying may help.
 */
package com.echo.contact.service

/** 上传的结果 */
sealed interface SegmentOutcome {
    data class Ok(val serverMeetingId: Int = 0, val serverCount: Int? = null, val duplicate: Boolean = false) : SegmentOutcome
    data class Failed(
        val failure: SyncFailure,
        val note: String,
        val retryable: Boolean,
        val detail: SyncFailureDetail? = null
    ) : SegmentOutcome
}
