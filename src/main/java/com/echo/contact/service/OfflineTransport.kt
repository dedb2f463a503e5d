/*
 * Declares the network operations offline catch-up needs, with the request and result types they
 * carry. A sync round uses them to probe reachability, ask which meeting is active, start or
 * reclaim a meeting, upload segments, read the server's segment count, report pauses and stop the
 * meeting. Each failed outcome carries a SyncFailure kind plus a note.
 */
package com.echo.contact.service

/**
 * 离线补传要用到的全部网络动作（[OfflineMeetingTransport] 用 EchoApi 实现）。
 * [reachable] / [activeMeeting] 返回 null 表示没拿到结果（按连不上处理）。
 */
interface OfflineTransport {
    suspend fun reachable(): ProbeResult?
    suspend fun activeMeeting(): ActiveMeeting?
    suspend fun startMeeting(req: StartRequest): StartOutcome
    suspend fun uploadSegment(req: UploadRequest): SegmentOutcome
    /**
     * The returned count is compared with the local one to give a ReconcileVerdict.
     */
    suspend fun segmentCount(clientId: String, meetingId: Int): CountOutcome
    suspend fun stopMeeting(req: StopRequest): StopOutcome
    suspend fun reportPauses(req: PauseRequest): PauseOutcome
}

/** 探活结果：[code] 为 null 表示请求没发出去，[detail] 是简短原因。 */
data class ProbeResult(val code: Int?, val detail: String = "")

/** 可达性归类（[reachabilityOf]）。 */
enum class Reachability { REACHABLE, UNREACHABLE }

/** 重放开始：让服务端建起（或认回）这场会。 */
data class StartRequest(
    val clientId: String,
    val startedAt: String,
    val source: String,
    val endedAt: String?,
    val segmentCount: Int,
    val acknowledgedSegments: Int,
    val durationSeconds: Double,
    val pauses: List<DraftPause>,
)

/** 收尾。 */
data class StopRequest(val clientId: String, val meetingId: Int = 0)

/** 上报暂停区间。 */
data class PauseRequest(val clientId: String, val pauses: List<DraftPause>)

/**
 * Unsupported is kept apart from Failed so callers can tell a missing endpoint from a real error.
 */
sealed interface PauseOutcome {
    data class Ok(val count: Int) : PauseOutcome
    /** 服务端没有这个接口：不影响音频补传。 */
    data class Unsupported(val note: String) : PauseOutcome
    data class Failed(val failure: SyncFailure, val note: String) : PauseOutcome
}

/** 对账时读到的服务端段数。 */
sealed interface CountOutcome {
    data class Ok(val count: Int) : CountOutcome
    data class Failed(val failure: SyncFailure, val note: String) : CountOutcome
}

/** 对账结论（[reconcile]）：[server] 为 -1 表示服务端没回段数。 */
sealed interface ReconcileVerdict {
    data class Match(val count: Int) : ReconcileVerdict
    /**
     * Because server can be -1, a Mismatch does not always mean the server holds a different
     * number of segments.
     */
    data class Mismatch(val local: Int, val server: Int, val note: String) : ReconcileVerdict
}
