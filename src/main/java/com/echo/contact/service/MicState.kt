package com.echo.contact.service

/** What the recorder is doing; settings show its name in lower case. */
enum class RecorderState { IDLE, RECORDING, PAUSED, STOPPING }

/**
 * 录音服务对外发布的状态：收音时钟、电平、分段进度，以及补传（sync*）的进度。
 * [startedAt] is the wall-clock start in ms; [level] is the rms of the last frame, 0..1.
 */
data class MicState(
    val active: Boolean = false,
    val paused: Boolean = false,
    val state: RecorderState = RecorderState.IDLE,
    val elapsedSeconds: Double = 0.0,
    val startedAt: Long? = null,
    val segmentElapsedSeconds: Double = 0.0,
    val segmentSeconds: Int = 0,
    val level: Float = 0f,
    val error: String = "",
    val formatNote: String = "",
    val sent: Int = 0,
    val segmentId: String = "",
    val failedSegments: Int = 0,
    val syncPhase: OfflinePhase = OfflinePhase.IDLE,
    val syncNote: String = "",
    val syncFailure: SyncFailureDetail? = null,
    val syncPending: Int = 0,
    val syncConfirmed: Int = 0,
    val syncTotal: Int = 0,
    val syncDrafts: Int = 0,
    val syncBusy: Boolean = false,
)
