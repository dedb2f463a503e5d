/*
 * Lists the stages an offline catch-up upload can be in, used for status text.
 */
package com.echo.contact.service

/** 离线补传的阶段（[offlineStatusLine] 按它出文案）。 */
enum class OfflinePhase {
    IDLE,
    RECORDING_LOCAL,
    UPLOADING,
    WAITING_UPLOAD,
    WAITING_MEETING_END,
    UNREACHABLE,
    FAILED,
    DONE,
}
