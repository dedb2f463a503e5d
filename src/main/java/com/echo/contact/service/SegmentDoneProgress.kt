/*
 * Reports progress after a segment finishes, counting the same way as the start-of-upload
 * callback. It passes seq as both currentSeq and currentSegmentIndex and gives no byte count.
 */
package com.echo.contact.service

import kotlin.jvm.internal.Ref

internal class SegmentDoneProgress(
    private val draft: MeetingDraft,
    private val baseConfirmed: Int,
    private val totalAll: Int,
    private val onSegmentDone: (SyncProgress) -> Unit,
    private val drafts: Ref.ObjectRef<List<MeetingDraft>>,
) : (Int, Int) -> Unit {
    override fun invoke(seq: Int, ack: Int) {
        // Counts by seq value rather than list position, so segments whose seq is above ack are
        // left out.
        val inDraft = draft.segments.count { it.seq <= ack }
        val done = (baseConfirmed + inDraft).coerceIn(0, totalAll)
        onSegmentDone(
            SyncProgress(
                meetings = drafts.element.size,
                segmentsTotal = totalAll,
                segmentsDone = done,
                segmentsLeft = (totalAll - done).coerceAtLeast(0),
                currentSeq = seq,
                currentSegmentIndex = seq,
            )
        )
    }
}
