/*
 * Runs one offline sync pass. It reads pending drafts from the store, probes ECHO, and checks who
 * owns any live recording. It then walks each draft through start replay, pause reporting, segment
 * upload, reconciliation and stop. Every cursor change is saved to the store as soon as it
 * happens, so an interrupted run resumes from the acknowledged count instead of resending. syncOne
 * returns a StageResult per draft, and run folds it into running totals; the first draft whose
 * stage carries a result ends the run. The state flow is never touched by run and changes only
 * through publish, publishNote and reset.
 */
package com.echo.contact.service

import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * Uploads pending offline meeting drafts from [MeetingDraftStore] and finalizes them, one meeting
 * at a time. Progress is written back to the store after each step, so a later run continues
 * where the last one stopped, skips segments that are already acknowledged, and waits instead of
 * taking over while ECHO is recording another meeting.
 *
 * All I/O goes through [OfflineTransport].
 */
object OfflineMeetingSync {

    /**
     * Private mutable holder behind state; it starts from a default OfflineSyncState, and reset
     * puts that same default back.
     */
    private val _state = MutableStateFlow(OfflineSyncState())

    /** The loop's live progress. */
    val state: StateFlow<OfflineSyncState> = _state.asStateFlow()

    /**
     * Returns one OfflineSyncResult for the whole pass. Early returns come before any upload: IDLE
     * when nothing is pending after the onlyClientId filter. UNREACHABLE when the probe or the
     * meeting-state read returns null, or when the probe code fails isReachable.
     * WAITING_MEETING_END when ECHO is recording a meeting that is not ours. force defaults to
     * manual, so a manual run is forced unless the caller passes otherwise.
     */
    suspend fun run(
        transport: OfflineTransport,
        store: MeetingDraftStore,
        activeClientId: String? = null,
        onlyClientId: String? = null,
        manual: Boolean = false,
        force: Boolean = manual,
        scope: SyncScope = SyncScope.FINALIZE,
        concurrency: Int = 3,
        reconcileAt: ((MeetingDraft) -> Unit)? = null,
        onProgress: ((SyncProgress) -> Unit)? = null,
        onSegmentDone: ((SyncProgress) -> Unit)? = null,
        onCalibrated: (() -> Unit)? = null,
    ): OfflineSyncResult {
        // A null or blank onlyClientId keeps every pending draft; otherwise only drafts with that
        // exact clientId remain, which may leave the list empty.
        var drafts = store.pending().let { all ->
            if (onlyClientId.isNullOrBlank()) all else all.filter { it.clientId == onlyClientId }
        }
        if (drafts.isEmpty()) {
            return OfflineSyncResult(OfflinePhase.IDLE, manual = manual)
        }

        // Reachability probe.
        val reach = transport.reachable()
            ?: return offline(OfflinePhase.UNREACHABLE, drafts, manual,
                "探活没结果（超时/连不上）")
        // A probe that answers with a code isReachable rejects still counts as unreachable; the
        // detail text is appended only when it is non-blank.
        if (!isReachable(reach.code)) {
            return offline(OfflinePhase.UNREACHABLE, drafts, manual,
                "ECHO 连不上（HTTP ${reach.code}${if (reach.detail.isBlank()) "" else "，${reach.detail}"}）")
        }

        // Ownership. No readable meeting state counts as unreachable.
        val active = transport.activeMeeting()
            ?: return offline(OfflinePhase.UNREACHABLE, drafts, manual,
                "读不到 ECHO 的会议状态（不算可达）")
        // Ownership is judged against every local draft's client id and server meeting id, plus
        // whether the caller supplied a non-blank active client id.
        val owner = meetingOwnership(
            active.recording, active.source,
            active.clientId, active.meetingId,
            drafts.map { LocalDraftRef(it.clientId, it.serverMeetingId) },
            !activeClientId.isNullOrBlank(),
        )
        // Only a recording that is not ours blocks the run; when ECHO is idle or recording one of
        // our drafts, the run continues.
        if (echoBusyElsewhere(active.recording, owner.isMine())) {
            return offline(OfflinePhase.WAITING_MEETING_END, drafts, manual,
                "ECHO 正在录另一场（${active.note.ifBlank { "没给名字" }}）：等它录完再传，不抢占")
        }

        // Cursor calibration: if we're still recording, pull the server's ack up to what it
        // really has, so the upload loop skips what already made it (no double-send).
        if (active.recording && active.segmentSeqs.isNotEmpty()) {
            // Set when at least one draft's acknowledged count moved forward, so onCalibrated
            // fires once per run rather than once per draft.
            var calibrated = false
            drafts = drafts.map { draft ->
                val mine = when {
                    // A non-blank server client id decides ownership by itself; the server meeting
                    // id is used only when the client id is blank and the id is positive. Example:
                    // clientId "" and meetingId 42 match only the draft whose serverMeetingId is
                    // 42.
                    active.clientId.isNotBlank() -> active.clientId == draft.clientId
                    active.meetingId > 0 -> active.meetingId == draft.serverMeetingId
                    else -> false
                }
                var updated = draft
                if (mine) {
                    val newAck = calibratedAck(draft.segments.map { it.seq }, active.segmentSeqs,
                        draft.acknowledgedSegments)
                    // The acknowledged count only grows here: a calibratedAck result equal to or
                    // below the stored value leaves both the draft and the store untouched.
                    if (newAck > draft.acknowledgedSegments) {
                        calibrated = true
                        // Saved immediately so the raised cursor survives even if a later step of
                        // this run fails.
                        updated = store.markAcknowledged(draft, newAck)
                        store.save(updated)
                    }
                }
                updated
            }
            if (calibrated) onCalibrated?.invoke()
        }

        // Per-meeting loop: upload → reconcile → stop, one meeting at a time; the first meeting
        // that yields a result ends the run.
        var confirmed = 0; var total = 0; var pending = 0
        // These flags, gathered across drafts, feed the final DONE decision and stoppedThisRun;
        // pauseNoteAny keeps only the last non-blank pause note seen.
        var anyUploaded = false
        var stoppedAny = false
        var finalizedAny = false
        var succeeded = 0; var failed = 0
        var pauseNoteAny = ""
        // Total segments across every meeting we're about to send — the denominator for an
        // overall "第 n/Total 段" progress count.
        val sendTotal = drafts.sumOf { it.segments.size }
        // Running sum of confirmed segments from drafts already processed, used as the offset for
        // the overall progress index. Example: if the first draft ends with 5 confirmed, segment 3
        // of the second draft reports index 8 of sendTotal.
        var priorConfirmed = 0
        // Shared with the progress callbacks, which read the meeting count from it.
        val draftsRef = Ref.ObjectRef<List<MeetingDraft>>().apply { element = drafts }
        for (draft in drafts) {
            val base = priorConfirmed
            // Built only when onProgress is given. base is captured per draft, so later drafts do
            // not shift an earlier draft's numbers. The meeting count is read on every call from
            // the drafts list as it stood after calibration.
            val segmentProgress = onProgress?.let { SegmentStartProgress(draft, base, sendTotal, it, draftsRef) }
            // The done callback reports the confirmed count at the new acknowledged value.
            val segmentDone = onSegmentDone?.let { SegmentDoneProgress(draft, base, sendTotal, it, draftsRef) }
            // A non-null result in the returned StageResult ends the run below; a null result lets
            // the loop move on to the next draft.
            val stageResult = syncOne(transport, store, draft, force, scope, concurrency, reconcileAt, segmentProgress, segmentDone)
            // Falls back to the input draft when the stage returned no draft, so the totals still
            // count it.
            val after = stageResult.draft ?: draft
            priorConfirmed += after.confirmedSegments
            if (after.uploaded) anyUploaded = true
            if (stageResult.stopped) stoppedAny = true
            if (stageResult.finalized) finalizedAny = true
            if (stageResult.pauseNote.isNotBlank()) pauseNoteAny = stageResult.pauseNote
            succeeded += stageResult.roundSucceeded; failed += stageResult.roundFailed
            confirmed += after.confirmedSegments; total += after.segments.size; pending += after.pendingSegments
            // The stage's per-meeting counters are replaced by the totals gathered so far,
            // including this draft; drafts after it are not counted. The stage's own failure
            // detail wins over the one inside its result.
            if (stageResult.result != null) {
                return stageResult.result.copy(
                    drafts = drafts.size,
                    confirmedSegments = confirmed,
                    totalSegments = total,
                    pendingSegments = pending,
                    roundSucceeded = succeeded,
                    roundFailed = failed,
                    note = withPauseNote(withPauseNote(stageResult.result.note, pauseNoteAny), inferredEndNote(drafts)),
                    manual = manual,
                    failure = stageResult.failure ?: stageResult.result.failure,
                )
            }
        }

        // Done when nothing is still recording and either every segment is in and some meeting
        // was finalized, or every draft is uploaded.
        val anyRecording = drafts.any { it.recording }
        // && binds tighter than ||, so this reads: nothing recording, and either no pending
        // segments with some draft finalized, or every draft uploaded. Example: one finalized
        // draft and pending 0 gives DONE.
        val doneAll = !anyRecording && (pending == 0 && finalizedAny || drafts.all { it.uploaded })
        // stoppedThisRun is reported only when the run is also DONE.
        val stoppedFinal = doneAll && stoppedAny
        return OfflineSyncResult(
            phase = if (doneAll) OfflinePhase.DONE else OfflinePhase.WAITING_UPLOAD,
            drafts = drafts.size,
            confirmedSegments = confirmed,
            totalSegments = total,
            pendingSegments = pending,
            stopped = stoppedFinal,
            roundSucceeded = succeeded,
            roundFailed = failed,
            note = withPauseNote(withPauseNote(if (doneAll) "" else when {
                // The waiting note is picked in order: pending segments first, then a
                // still-recording draft, and otherwise only the stop call is missing.
                pending > 0 -> "还有 $pending 段没传完，留着下次接着传"
                // Drafts still recording: stay waiting until the user taps 结束.
                anyRecording ->
                    "这一场还在录：已经录到的段都在服务端了，收尾（开始转写）要等你按结束"
                else -> "段都传上去了，只差收尾（POST /api/meeting/stop）：还没开始转写"
            }, pauseNoteAny), inferredEndNote(drafts)),
            manual = manual,
        )
    }

    /**
     * Used only before any upload, so its counters come straight from the stored drafts, and the
     * success and failure counts keep their defaults.
     */
    private fun offline(phase: OfflinePhase, drafts: List<MeetingDraft>, manual: Boolean, note: String) =
        OfflineSyncResult(
            phase = phase, drafts = drafts.size,
            confirmedSegments = drafts.sumOf { it.confirmedSegments },
            totalSegments = drafts.sumOf { it.segments.size },
            pendingSegments = drafts.sumOf { it.pendingSegments },
            note = note, manual = manual,
        )

    /**
     * Handles one draft in a fixed order: replay start, report pauses, check and upload the
     * remaining segments, then reconcile and stop. Each early return wraps an OfflineSyncResult
     * built by which; a null result means the caller may continue. The local draft is replaced and
     * saved at every step, so the returned draft is the latest stored copy.
     */
    private suspend fun syncOne(
        transport: OfflineTransport,
        store: MeetingDraftStore,
        draft0: MeetingDraft,
        force: Boolean,
        scope: SyncScope,
        concurrency: Int,
        reconcileAt: ((MeetingDraft) -> Unit)? = null,
        onSegment: ((seq: Int, bytes: Long, acknowledged: Int) -> Unit)? = null,
        onSegmentDone: ((seq: Int, acknowledged: Int) -> Unit)? = null,
    ): StageResult {
        // Every persisted change is assigned back here, so later steps and the upload callback see
        // the newest cursor.
        var draft = draft0
        // Stopping is attempted only in FINALIZE scope and only for drafts no longer recording;
        // otherwise the draft returns right after upload.
        val finalize = scope == SyncScope.FINALIZE && !draft.recording
        // /start replay: create the server meeting and restore the uploaded cursor.
        when (val start = transport.startMeeting(StartRequest(
            draft.clientId,
            draft.startedAt,
            draft.source,
            draft.endedAt,
            draft.segments.size,
            draft.acknowledgedSegments,
            draft.durationSeconds,
            draft.pauses,
        ))) {
            is StartOutcome.Ok -> {
                // Only a positive id that differs from the stored one is written; a zero or
                // unchanged id leaves the draft as it is.
                if (start.meetingId > 0 && start.meetingId != draft.serverMeetingId) {
                    draft = draft.copy(serverMeetingId = start.meetingId)
                    store.save(draft)
                }
            }
            is StartOutcome.Busy -> return StageResult(
                draft, meetingResult(OfflinePhase.WAITING_MEETING_END, draft, start.note, force))
            is StartOutcome.Failed -> {
                // The phase comes from the failure kind, and withFailAdvice extends the note for
                // that same kind.
                val phase = phaseForFailure(start.failure)
                return StageResult(
                    draft,
                    meetingResult(phase, draft, withFailAdvice(start.note, start.failure), force, failure = start.detail),
                    failure = start.detail,
                )
            }
        }

        // Starts from the stored note, so a draft without pauses keeps whatever note it already
        // had.
        var pauseNote = draft.pauseNote
        if (draft.pauses.isNotEmpty()) {
            // An exception while reporting pauses becomes a Failed outcome instead of aborting the
            // sync. The outcome only changes the note, never the upload path; Ok clears it.
            pauseNote = when (val outcome = try {
                transport.reportPauses(PauseRequest(draft.clientId, draft.pauses))
            } catch (e: Exception) {
                PauseOutcome.Failed(
                    SyncFailure.UNREACHABLE,
                    "上报暂停区间时抛了异常：${e.javaClass.simpleName}",
                )
            }) {
                is PauseOutcome.Ok -> ""
                is PauseOutcome.Unsupported -> outcome.note
                is PauseOutcome.Failed -> outcome.note
            }
            // Saved only when the note actually changed, so an unchanged note causes no write.
            if (pauseNote != draft.pauseNote) {
                draft = draft.copy(pauseNote = pauseNote)
                store.save(draft)
            }
        }

        // Upload replay: only segments not yet confirmed.
        var serverCount: Int? = null
        var roundSucceeded = 0
        var roundFailed = 0

        // segmentsToUploadOf picks the remaining segments; the file check below may shorten the
        // list further.
        var segmentsToUpload = segmentsToUploadOf(draft)

        // Check each segment file before upload; the first broken one cuts off itself and every
        // segment after it, so the order on the server stays intact.
        val problem = segmentsToUpload
            .firstNotNullOfOrNull { inspectSegmentFile(store.audioFileOf(draft.clientId, it), it.seq) }
        // Keeps only segments whose seq is below the broken one. Example: remaining seqs 4, 5, 6,
        // 7 with seq 6 broken leaves 4 and 5, which still upload before the FAILED result below.
        if (problem != null) segmentsToUpload = segmentsToUpload.filter { it.seq < problem.seq }

        if (segmentsToUpload.isNotEmpty()) {
            // Guards the read-modify-save of the draft in the acknowledgement callback, which may
            // run for several segments at once when concurrency is above one.
            val persistLock = Mutex()
            // Copied into locals so the shipper reads fixed values instead of draft, which the
            // callback keeps reassigning.
            val cid = draft.clientId
            val startedAt = draft.startedAt
            val source = draft.source
            // The shipper reads the acknowledged count from this reference, which the callback
            // below keeps in step with draft.
            val draftRef = Ref.ObjectRef<MeetingDraft>().apply { element = draft }
            val shipOne = DraftSegmentShipper(store, cid, persistLock, transport, startedAt, source, onSegment, draftRef)
            // Starts from the stored acknowledged count and calls the trailing lambda with each
            // new acknowledged value. Its result supplies the succeeded and failed counts, the
            // skipped seqs and the first failure read below.
            val upload = SegmentUploadPlan.run(
                segmentsToUpload,
                draft.acknowledgedSegments,
                concurrency,
                shipOne = shipOne,
            ) { seq, acknowledged ->
                // Serialize disk-backed cursor updates so concurrent completions cannot drop each
                // other's progress.
                persistLock.withLock {
                    // The new cursor is built from the latest draft inside the lock and assigned
                    // back, so the next completion starts from it rather than from an older copy.
                    val updated = store.markAcknowledged(draft, acknowledged)
                    store.save(updated)
                    draft = updated
                    draftRef.element = updated
                }
                // Remembered so reconciliation later uses the last acknowledged count instead of
                // querying the server again.
                serverCount = acknowledged
                onSegmentDone?.invoke(seq, acknowledged)
            }
            roundSucceeded = upload.succeeded; roundFailed = upload.failed
            if (!upload.allSucceeded) {
                // Keep the draft marked as not uploaded so the next run resumes it.
                store.save(draft.copy(uploaded = false))
                // A failed round with no recorded first failure returns WAITING_UPLOAD instead of
                // a failure-derived phase.
                val f = upload.firstFailure
                    ?: return StageResult(draft, meetingResult(OfflinePhase.WAITING_UPLOAD, draft,
                        "这一轮一段都没传成（并发调度没起作用）", force),
                        roundSucceeded = roundSucceeded, roundFailed = roundFailed)
                // The resume hint depends on whether anything is confirmed yet; the first failed
                // seq is named as the next starting point.
                val resumeAt = if (draft.confirmedSegments > 0) {
                    "；已传过的 ${draft.confirmedSegments} 段不会重传，下次从第 ${f.seq} 段接着传"
                } else {
                    "；一段都还没传上去，下次从第 ${f.seq} 段开始"
                }
                // Skipped segments are mentioned only when the plan held some back after an
                // earlier failure.
                val summary = "这一轮成功 ${upload.succeeded} 段、失败 ${upload.failed} 段" +
                    if (upload.skippedSeqs.isNotEmpty()) "（还有 ${upload.skippedSeqs.size} 段因为前面失败没发）" else ""
                return StageResult(
                    draft,
                    meetingResult(
                        phaseForFailure(f.failure),
                        draft,
                        "${summary}（第一处失败是第 ${f.seq} 段）：${f.note}$resumeAt",
                        force,
                        failure = f.detail,
                    ),
                    roundSucceeded = roundSucceeded,
                    roundFailed = roundFailed,
                    failure = f.detail,
                )
            }
        }
        // A broken segment file was found before upload: don't finalize around the gap, report FAILED.
        if (problem != null) {
            // Marked not uploaded so a later run keeps the draft pending; segments before the
            // broken file may already have been acknowledged above.
            store.save(draft.copy(uploaded = false))
            val detail = SyncFailureDetail(
                kind = SyncFailure.SEGMENT_BROKEN,
                stage = SyncStage.SEGMENT,
                seq = problem.seq,
                code = "local_bad_segment",
                detail = problem.reason,
                bytes = problem.bytes,
                fileName = problem.fileName,
                clientId = draft.clientId,
                capturedAt = LocalDateTime.now().format(MeetingDraftStore.ISO),
            )
            // FAILED with the SEGMENT_BROKEN detail. This round's counts are kept so the caller's
            // totals include segments sent before the gap.
            return StageResult(draft, meetingResult(OfflinePhase.FAILED, draft,
                "${problem.note}：重录或手工处理；后面的段先别传，免得顺序乱",
                force, failure = detail), roundSucceeded = roundSucceeded, roundFailed = roundFailed, failure = detail)
        }
        // Outside the finalize scope, or while still recording, this meeting ends after the upload
        // and must not be stopped.
        if (!finalize) {
            // No result, so run carries on to the next draft; the pause note is passed up for the
            // final note.
            return StageResult(draft, null, pauseNote = pauseNote, roundSucceeded = roundSucceeded, roundFailed = roundFailed)
        }

        // Reconcile, then stop.
        reconcileAt?.invoke(draft)
        // The server is asked for its count only when no segment was acknowledged during this run;
        // a failed query leaves the count null for reconcile to judge.
        val count = serverCount
            ?: (transport.segmentCount(draft.clientId, draft.serverMeetingId).let {
                when (it) {
                    is CountOutcome.Ok -> it.count
                    is CountOutcome.Failed -> null
                }
            })
        // reconcile compares the local seq list with the count; only a Mismatch verdict blocks the
        // stop.
        val verdict = reconcile(draft.segments.map { it.seq }, count)
        if (verdict is ReconcileVerdict.Mismatch) {
            // Marked not uploaded so a later run retries, and the verdict's note is recorded as
            // the server note.
            store.save(draft.copy(uploaded = false))
            val detail = SyncFailureDetail(
                kind = SyncFailure.REJECTED,
                stage = SyncStage.RECONCILE,
                code = "reconcile_mismatch",
                detail = verdict.note,
                clientId = draft.clientId,
                capturedAt = LocalDateTime.now().format(MeetingDraftStore.ISO),
            )
            return StageResult(draft, meetingResult(OfflinePhase.FAILED, draft, verdict.note, force, failure = detail), failure = detail,
                roundSucceeded = roundSucceeded, roundFailed = roundFailed)
        }
        // Local uploaded stays false until the stop request succeeds.
        val pendingStop = draft.copy(uploaded = false)

        // A thrown exception other than cancellation becomes an UNREACHABLE Failed outcome with a
        // STOP-stage detail, so both paths share the handling below.
        val outcome = try {
            transport.stopMeeting(StopRequest(pendingStop.clientId, pendingStop.serverMeetingId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val reason = "收尾那个请求抛了异常：${e.javaClass.simpleName}${e.message?.let { "（$it）" } ?: ""}"
            val failure = SyncFailure.UNREACHABLE
            StopOutcome.Failed(
                failure,
                reason,
                true,
                true,
                SyncFailureDetail(
                    kind = failure,
                    stage = SyncStage.STOP,
                    clientId = pendingStop.clientId,
                    capturedAt = LocalDateTime.now().format(MeetingDraftStore.ISO),
                ),
            )
        }
        return when (outcome) {
            is StopOutcome.Ok -> {
                // markUploaded runs only after a successful stop, matching the rule that uploaded
                // stays false until then.
                val done = store.markUploaded(pendingStop)
                store.save(done)
                // Keep the live active draft in step with the uploaded copy.
                ActiveDraft.current?.takeIf { it.clientId == done.clientId }?.let { ActiveDraft.set(done) }
                // stopped and finalized are both true; run reads them for stoppedThisRun and for
                // the DONE check.
                StageResult(done, null, stopped = true, finalized = true, pauseNote = pauseNote,
                    roundSucceeded = roundSucceeded, roundFailed = roundFailed)
            }
            is StopOutcome.Failed -> {
                // The not-uploaded copy is saved so the next run repeats the stop, while the
                // acknowledged segments stay as they are.
                store.save(pendingStop)
                // alreadyUploadedHint changes only the wording; the phase comes from the failure
                // kind in both cases.
                val head = if (outcome.alreadyUploadedHint) {
                    "音频都传上去了，只是收尾那一步（POST /api/meeting/stop）没成：${outcome.note}"
                } else {
                    "补传的收尾（POST /api/meeting/stop）没成：${outcome.note}"
                }
                val resumeNote = "；**还没有开始转写**，缓存留着，下次接着试"
                // finalized is still true, yet the result is non-null, so run ends at this draft
                // with the stop failure as its result; run adds the pause note to it.
                StageResult(
                    pendingStop,
                    meetingResult(phaseForFailure(outcome.failure), pendingStop, head + resumeNote, force, failure = outcome.detail),
                    finalized = true,
                    pauseNote = pauseNote,
                    roundSucceeded = roundSucceeded,
                    roundFailed = roundFailed,
                    failure = outcome.detail,
                )
            }
        }
    }

    /**
     * Blank parts are dropped, so two blanks give an empty string and one blank gives the other
     * part unchanged. run nests two calls to add both the pause note and the inferred-end note.
     */
    internal fun withPauseNote(note: String, pauseNote: String): String =
        listOf(note, pauseNote).filter { it.isNotBlank() }.joinToString(" · ")

    /**
     * Like pause notes, an inferred end time is a fact the user must see on the result
     * line — drafts whose recording process died carry an end time guessed from the last
     * segment, not the real stop moment.
     */
    internal fun inferredEndNote(drafts: List<MeetingDraft>): String {
        // Counts drafts whose end time was inferred; zero yields an empty string, which
        // withPauseNote then drops.
        val n = drafts.count { it.endedAtInferred }
        return if (n == 0) "" else "有 $n 场是被进程打断的（结束时间按最后一段推的，不是当时按的结束；进程被杀时补不了尾，最后不足一段的缓冲可能没封存）"
    }

    /** Shared shape for single-meeting results: counters from [d], state → [phase]. */
    private fun meetingResult(
        phase: OfflinePhase,
        d: MeetingDraft,
        note: String,
        manual: Boolean,
        stopped: Boolean = false,
        failure: SyncFailureDetail? = null,
    ): OfflineSyncResult =
        OfflineSyncResult(
            phase = phase,
            confirmedSegments = d.confirmedSegments,
            totalSegments = d.segments.size,
            pendingSegments = d.pendingSegments,
            stopped = stopped, note = note, manual = manual,
            failure = failure,
        )

    /**
     * Handoff from syncOne to run. draft is the latest copy, and result is non-null only when run
     * must stop. The round counters and failure are added into run's totals.
     */
    private data class StageResult(
        val draft: MeetingDraft?,
        val result: OfflineSyncResult?,
        val stopped: Boolean = false,
        val finalized: Boolean = false,
        val pauseNote: String = "",
        val roundSucceeded: Int = 0,
        val roundFailed: Int = 0,
        val failure: SyncFailureDetail? = null,
    )

    /** Publishes a new sync state. */
    fun publish(st: OfflineSyncState) { _state.value = st }

    /** Updates only the note and the next attempt time of the current state. */
    fun publishNote(note: String, nextAttemptAt: Long? = null) {
        // Keeps every other field of the current state; calling without a time sets nextAttemptAt
        // to null.
        _state.value = _state.value.copy(note = note, nextAttemptAt = nextAttemptAt)
    }

    /** Resets to the idle state. */
    fun reset() { _state.value = OfflineSyncState() }
}
