/*
 * Result of a start call. Ok carries a meeting id and Busy carries a note. Failed adds a retry
 * flag, a SyncFailure reason and optional detail.
 */
package com.echo.contact.service

sealed interface StartOutcome {
    data class Ok(val meetingId: Int) : StartOutcome
    data class Busy(val note: String) : StartOutcome
    data class Failed(
        val note: String,
        val retryable: Boolean,
        /** 失败原因，默认 REJECTED。 */
        val failure: SyncFailure = SyncFailure.REJECTED,
        val detail: SyncFailureDetail? = null,
    ) : StartOutcome
}
