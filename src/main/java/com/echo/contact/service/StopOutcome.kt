/*
 * Result of a stop call. Ok can mark that it was already stopped. Failed carries a required
 * SyncFailure reason, a note, a retry flag, an upload hint and optional detail.
 */
package com.echo.contact.service

sealed interface StopOutcome {
    data class Ok(
        val alreadyStopped: Boolean = false,
        val note: String = "",
    ) : StopOutcome

    data class Failed(
        val failure: SyncFailure,
        val note: String,
        val retryable: Boolean,
        /** 提示分片可能已经在服务器上。 */
        val alreadyUploadedHint: Boolean = false,
        /** 更细的失败原因，可为空。 */
        val detail: SyncFailureDetail? = null,
    ) : StopOutcome
}
