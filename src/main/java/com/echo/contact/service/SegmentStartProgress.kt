/*
 * Builds a progress snapshot when a segment starts uploading and passes it to the callback. The
 * meeting count is read from the shared drafts reference on each call.
 */
package com.echo.contact.service

import kotlin.jvm.internal.Ref

/**
 * 某一段开始上传时的进度回调：按当前 ack 统计本场会里已确认的段数，
 * 再加上之前各场已确认的段数，报给 [onProgress]。
 */
internal class SegmentStartProgress(
    private val draft: MeetingDraft,
    private val baseConfirmed: Int,
    private val totalAll: Int,
    private val onProgress: (SyncProgress) -> Unit,
    private val drafts: Ref.ObjectRef<List<MeetingDraft>>,
) : (Int, Long, Int) -> Unit {
    override fun invoke(seq: Int, bytes: Long, ack: Int) {
        val inDraft = draft.segments.count { it.seq <= ack }
        // For example, baseConfirmed 5, two segments at or below ack and totalAll 6 gives 7, which
        // is clamped to 6, so segmentsLeft is 0.
        val done = (baseConfirmed + inDraft).coerceIn(0, totalAll)
        onProgress(
            SyncProgress(
                meetings = drafts.element.size,
                segmentsTotal = totalAll,
                segmentsDone = done,
                segmentsLeft = (totalAll - done).coerceAtLeast(0),
                currentSeq = seq,
                currentBytes = bytes,
            )
        )
    }
}
