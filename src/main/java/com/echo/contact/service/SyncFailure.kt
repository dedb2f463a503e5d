/*
 * Failure reasons used by the failure fields of StartOutcome and StopOutcome.
 */
package com.echo.contact.service

/**
 * 同步失败原因。
 */
enum class SyncFailure {
    UNREACHABLE,
    REJECTED,
    WAITING_MEETING_END,
    NEEDS_RESTART,
    SEGMENT_BROKEN,
    AUTH,
    SERVER_BUSY,
    SERVER_ERROR,
}
