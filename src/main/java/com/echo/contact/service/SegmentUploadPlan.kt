/*
 * Decides which segments of a draft still need uploading and whether the meeting ECHO is recording
 * belongs to this phone, and uploads segments with bounded concurrency. segmentsToUploadOf picks
 * the segments, a SegmentShipper sends each one, and SegmentUploadPlan.run moves the acknowledged
 * watermark only across an unbroken run of successes from the front, reporting each step in seq
 * order.
 */
package com.echo.contact.service

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 一轮补传管到哪：[FINALIZE] 传完还对账并收尾；[UPLOAD_ONLY] 只传已封好的段（录音中边录边传）。 */
enum class SyncScope { FINALIZE, UPLOAD_ONLY }

/** 本机一份草稿在服务端的身份，拿来判 ECHO 正在录的是不是我们的。 */
data class LocalDraftRef(val clientId: String, val serverMeetingId: Int)

/** ECHO 当前那场录音归谁。 */
enum class MeetingOwnership {
    /** ECHO 没在录。 */
    NONE,
    MINE,
    OTHER;

    fun isMine(): Boolean = this == MINE
}

/**
 * 判 ECHO 正在录的会是不是本机的：服务端给了 clientId 就只按它认；没给就按服务端会议 id 认；
 * 两者都没有时，只有来源是手机且本机正在录才算自己的。认不出就是别人的（等它结束，不抢占）。
 */
fun meetingOwnership(
    recording: Boolean,
    source: String,
    clientId: String,
    meetingId: Int,
    locals: List<LocalDraftRef>,
    localRecording: Boolean,
): MeetingOwnership {
    if (!recording) return MeetingOwnership.NONE
    // Checks go in priority order: a non-blank clientId decides alone, even when meetingId would
    // match a local draft.
    val mine = when {
        clientId.isNotBlank() -> locals.any { it.clientId == clientId }
        meetingId > 0 -> locals.any { it.serverMeetingId == meetingId }
        else -> source == "phone" && localRecording
    }
    return if (mine) MeetingOwnership.MINE else MeetingOwnership.OTHER
}

/** 草稿里还要传的段：序号大于已确认水位的，按序号升序。 */
fun segmentsToUploadOf(draft: MeetingDraft): List<DraftSegment> {
    // segmentsToUpload works on bare seq numbers; this map turns them back into segments, and
    // mapNotNull drops any seq with no match.
    val bySeq = draft.segments.associateBy { it.seq }
    return segmentsToUpload(draft.segments.map { it.seq }, draft.acknowledgedSegments).mapNotNull { bySeq[it] }
}

/** 传一段。 */
fun interface SegmentShipper {
    suspend fun ship(segment: DraftSegment): SegmentShipOutcome
}

/**
 * 并发传段，但确认水位只沿着「从头连续成功」的段往前推：前面有一段没成，后面传成的也不算确认
 * （下次从没成的那段重传）。一段失败后不再发新的段，没发的记进 [Result.skippedSeqs]。
 */
object SegmentUploadPlan {
    data class Result(
        val succeeded: Int,
        val failed: Int,
        val skippedSeqs: List<Int>,
        /** 序号最小的那处失败。 */
        val firstFailure: SegmentUploadFailure?,
    ) {
        val allSucceeded: Boolean get() = failed == 0 && skippedSeqs.isEmpty()
    }

    /**
     * [onAcknowledged] 按序号顺序、逐段报告新的水位（seq, acknowledged），一次只跑一个。
     */
    suspend fun run(
        segments: List<DraftSegment>,
        acknowledged: Int,
        concurrency: Int,
        shipOne: SegmentShipper,
        onAcknowledged: suspend (seq: Int, acknowledged: Int) -> Unit,
    ): Result {
        // Sorting by seq makes index order match seq order, so contiguous can walk outcomes by
        // index.
        val ordered = segments.sortedBy { it.seq }
        val outcomes = arrayOfNulls<SegmentShipOutcome>(ordered.size)
        val lock = Mutex()
        // next, contiguous, ack, stop and outcomes are shared by every worker and touched only
        // under lock while workers run.
        var next = 0
        var contiguous = 0
        var ack = acknowledged
        var stop = false
        coroutineScope {
            // Worker count is clamped to 1..segment count; with no segments, one worker starts and
            // exits at once.
            repeat(concurrency.coerceIn(1, maxOf(1, ordered.size))) {
                launch {
                    while (true) {
                        // Once stop is set, no worker takes a new index, but segments already in
                        // flight still finish.
                        val i = lock.withLock { if (stop || next >= ordered.size) -1 else next++ }
                        if (i < 0) break
                        // Shipping happens outside the lock so several segments can upload at
                        // once.
                        val out = shipOne.ship(ordered[i])
                        lock.withLock {
                            outcomes[i] = out
                            if (out is SegmentShipOutcome.Failed) stop = true
                            // For example, with outcomes Ok, missing, Ok only index 0 advances;
                            // when index 1 later returns Ok, this loop advances over indices 1 and
                            // 2 in one pass.
                            while (contiguous < ordered.size && outcomes[contiguous] is SegmentShipOutcome.Ok) {
                                val seq = ordered[contiguous].seq
                                // maxOf keeps ack from moving backwards when a seq is at or below
                                // the starting watermark.
                                ack = maxOf(ack, seq)
                                contiguous++
                                onAcknowledged(seq, ack)
                            }
                        }
                    }
                }
            }
        }
        // A segment still in flight when stop was set has an outcome, so it is not counted as
        // skipped.
        val failures = outcomes.filterIsInstance<SegmentShipOutcome.Failed>()
        // The reported failure is the lowest seq, not the one that failed first in time.
        val first = failures.minByOrNull { it.seq }
        return Result(
            succeeded = outcomes.count { it is SegmentShipOutcome.Ok },
            failed = failures.size,
            skippedSeqs = ordered.indices.filter { outcomes[it] == null }.map { ordered[it].seq },
            firstFailure = first?.let { SegmentUploadFailure(it.seq, it.failure, it.note, it.retryable, it.detail) },
        )
    }
}
