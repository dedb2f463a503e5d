/*
 * Ships one draft segment. It resolves the segment's audio file and reports the start of the
 * upload with the draft's current acknowledged count. An unreadable file is rejected locally as a
 * non-retryable broken segment. Otherwise the file is uploaded and the transport result is mapped
 * onto a ship outcome. The progress callback runs while holding the shared persist mutex, so it
 * never overlaps other holders of that lock. The acknowledged count is read from the shared draft
 * reference at that moment. The upload request streams the file and carries no in-memory bytes.
 */
package com.echo.contact.service

import java.time.LocalDateTime

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.jvm.internal.Ref

internal class DraftSegmentShipper(
    private val store: MeetingDraftStore,
    private val cid: String,
    private val persistLock: Mutex,
    private val transport: OfflineTransport,
    private val startedAt: String,
    private val source: String,
    private val onSegment: ((seq: Int, bytes: Long, acknowledged: Int) -> Unit)?,
    private val draftRef: Ref.ObjectRef<MeetingDraft>,
) : SegmentShipper {
    override suspend fun ship(segment: DraftSegment): SegmentShipOutcome {
        val seq = segment.seq
        val file = store.audioFileOf(cid, segment)

        // 本段开始传：正在传第几段、累计已处理几段
        val bytes = runCatching { file.length() }.getOrDefault(0L)
        // The report comes before the readability check, so a segment that is about to fail still
        // shows as the one in progress.
        persistLock.withLock {
            onSegment?.invoke(segment.seq, bytes, draftRef.element.acknowledgedSegments)
        }

        if (!file.canRead()) {
            // The file never reaches the transport here. The detail uses the local error code
            // "local_bad_segment", and bytes can be 0 when the length could not be read.
            return SegmentShipOutcome.Failed(
                seq = seq,
                failure = SyncFailure.SEGMENT_BROKEN,
                note = "读不到第 ${segment.seq} 段的音频：文件不可读",
                retryable = false,
                detail = SyncFailureDetail(
                    kind = SyncFailure.SEGMENT_BROKEN,
                    stage = SyncStage.SEGMENT,
                    seq = segment.seq,
                    code = "local_bad_segment",
                    detail = "读不到音频：文件不可读",
                    bytes = bytes,
                    fileName = segment.file,
                    clientId = cid,
                    capturedAt = LocalDateTime.now().format(MeetingDraftStore.ISO),
                ),
            )
        }
        return when (val out = transport.uploadSegment(
            UploadRequest(
                clientId = cid,
                seq = seq,
                startedAt = startedAt,
                source = source,
                wav = ByteArray(0),
                file = file,
                format = segment.format,
            )
        )) {
            is SegmentOutcome.Ok -> SegmentShipOutcome.Ok(seq, out.serverMeetingId, out.serverCount)
            is SegmentOutcome.Failed -> SegmentShipOutcome.Failed(
                seq = seq,
                failure = out.failure,
                note = out.note,
                retryable = out.retryable,
                detail = out.detail,
            )
        }
    }
}
