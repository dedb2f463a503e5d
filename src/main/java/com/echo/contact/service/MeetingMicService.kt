/*
 * Runs offline meeting upload rounds as a started service and mirrors their progress into the
 * shared _state. A sync intent reads the pending drafts and checks the Wi-Fi-only setting, then
 * either runs runOfflineSync under the SyncForeground guard or records why it skipped. The stop
 * action cancels the recording job, runs one final sync round limited to 10 seconds, and then
 * stops the service. Every round goes through syncGate, and the start path reads its running flag
 * so a second round is not started while one is active.
 */
package com.echo.contact.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.echo.contact.data.ApiClient
import com.echo.contact.data.PairStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 会议麦克风服务。离线保存的会议分段在这里补传给服务器，进度写进共享的 [MicState]。
 */
class MeetingMicService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later intents can still
     * launch rounds; IO suits the disk and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only cancelled and cleared here. After each round it is checked for null, and the service
     * stops itself only when no job is set.
     */
    private var job: Job? = null
    /**
     * Assigned in onCreate, which Android calls before onStartCommand, so the coroutines launched
     * there can use it.
     */
    private lateinit var draftStore: MeetingDraftStore
    /**
     * Built lazily, on the first round that needs the guard.
     */
    private val syncForeground by lazy { SyncForeground(this) }

    /**
     * The service is only started by intents and does not support binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        draftStore = MeetingDraftStore(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Checked first, so a stop intent never also starts a sync round.
        if (intent?.action == ACTION_STOP) {
            stopEverything()
            return START_NOT_STICKY
        }
        if (intent != null && intent.action == ACTION_SYNC_OFFLINE) {
            scope.launch {
                // If reading the drafts fails, this counts as having nothing pending, so
                // pending.size is 0.
                val pending = runCatching { draftStore.pending() }.getOrDefault(emptyList())
                // An automatic trigger becomes manual = false in runOfflineSync, and a missing
                // extra means a manual round.
                val auto = intent.getBooleanExtra("com.echo.contact.EXTRA_AUTO_SYNC", false)
                // 设了「仅 Wi-Fi 上传」而当前网络不允许时，这一轮不传。
                if (AppPrefs.wifiOnly(this@MeetingMicService) && !isUploadNetworkAllowed(this@MeetingMicService)) {
                    // Sets the state to WAITING_UPLOAD without uploading, so the drafts stay on
                    // the phone for a later round.
                    _state.value = _state.value.copy(
                        phase = OfflinePhase.WAITING_UPLOAD,
                        note = "仅 Wi-Fi 上传：当前网络不是 Wi-Fi/VPN，等连上再传",
                    )
                    if (job == null) stopSelf()
                    return@launch
                }
                // The guarded round runs only when shouldEnterSyncForeground approves the pending
                // count and pairing state, and no gated round is already running.
                if (shouldEnterSyncForeground(pending.size, PairStore.isPaired(this@MeetingMicService)) &&
                    !syncGate.running
                ) {
                    try {
                        // The guard gets the total segment count across drafts (for example, 3 + 4
                        // = 7 for two drafts) and their total byte size.
                        syncForeground.guard(
                            pending.sumOf { it.segments.size },
                            pendingBytesOf(draftStore, pending),
                            { runOfflineSync(this@MeetingMicService, manual = !auto, scope = SyncScope.FINALIZE) },
                            { update -> showSyncForeground(update, auto) },
                        )
                    } catch (c: CancellationException) {
                        // Cancellation is rethrown so the coroutine still cancels instead of being
                        // recorded as a failed round.
                        throw c
                    } catch (t: Throwable) {
                        // Any other error is logged and written to the note only, so the next
                        // round can try again.
                        Log.e("MeetingMic", "补传这一轮抛了异常：${t.javaClass.simpleName} ${t.message}")
                        _state.value = _state.value.copy(
                            note = "补传这一轮出错了（${t.javaClass.simpleName}）：音频都还在手机里，下次接着传",
                        )
                        notifyIfRunning()
                    } finally {
                        // Runs after both success and failure, so the service always gets a chance
                        // to stop.
                        if (job == null) stopSelf()
                    }
                    return@launch
                }
                // If the foreground check simply said no, nothing is written and the service just
                // stops.
                if (syncGate.running) {
                    _state.value = _state.value.copy(
                        note = "上一次同步还在跑，这一次没跑（等它完再按）",
                    )
                }
                if (job == null) stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /** 关会议：停掉收音，再把剩下的分段限时补传一轮，然后停服务。 */
    private fun stopEverything() {
        // The job is cancelled before the final upload, and clearing it lets the running rounds
        // stop the service.
        job?.cancel()
        job = null
        scope.launch {
            val pending = runCatching { draftStore.pending() }.getOrDefault(emptyList())
            // The empty update callback means this final round shows no sync-foreground progress.
            syncForeground.guard(
                pending.sumOf { it.segments.size },
                pendingBytesOf(draftStore, pending),
                {
                    // A manual round with a 10_000 ms limit that syncGate.run applies to the whole
                    // block.
                    runOfflineSync(
                        this@MeetingMicService,
                        draftStore,
                        true,
                        scope = SyncScope.FINALIZE,
                        timeoutMs = 10_000L,
                    )
                },
                { },
            )
            // Reached only after guard returns.
            stopSelf()
        }
    }

    /**
     * Static, so other callers can run a round with just a Context.
     */
    companion object {

        /** 跑一轮离线补传：上传待传分段，把结果写回 [MicState]，最后清理过期音频。 */
        internal suspend fun runOfflineSync(
            app: Context,
            store: MeetingDraftStore = MeetingDraftStore(app),
            manual: Boolean,
            onlyClientId: String? = null,
            scope: SyncScope,
            timeoutMs: Long = 0L,
        ): RetryOutcome {
            // The base URL is read once, before the gate, so the whole round uses the value from
            // call time.
            val baseUrl = AppPrefs.meetingBaseUrl(app)
            // The round body runs only inside syncGate.run; a timeoutMs of 0 is passed through
            // unchanged.
            val block: suspend () -> Unit = {
                val transport = OfflineMeetingTransport(
                    ApiClient.create(baseUrl),
                    ApiClient.createForUpload(baseUrl),
                )
                val active = ActiveDraft.current
                _state.value = _state.value.copy(
                    phase = OfflinePhase.UPLOADING,
                    note = if (manual) "正在同步…" else "正在自动补传…",
                    failure = null,
                )
                val result = OfflineMeetingSync.run(
                    transport,
                    store,
                    active?.clientId,
                    onlyClientId,
                    manual,
                    manual,
                    scope,
                    onProgress = { p ->
                        _state.value = _state.value.copy(
                            phase = OfflinePhase.UPLOADING,
                            pendingSegments = p.pendingSegments,
                            confirmedSegments = p.confirmedSegments,
                            totalSegments = p.totalSegments,
                            drafts = p.drafts,
                        )
                        notifyIfRunning()
                        publishSyncProgress(p)
                    },
                    onConfirmed = { p ->
                        _state.value = _state.value.copy(
                            phase = OfflinePhase.UPLOADING,
                            pendingSegments = p.pendingSegments,
                            confirmedSegments = p.confirmedSegments,
                            totalSegments = p.totalSegments,
                            drafts = p.drafts,
                        )
                        notifyIfRunning()
                        publishSyncProgress(p)
                    },
                    onDraftsChanged = { refreshPendingSummary(app) },
                )
                // 还在收音时，这一轮的结果仍按本地录制中展示。
                val adjusted = if (_state.value.active) {
                    // Only the published state is relabelled. syncAfterRound still gets the raw
                    // result.phase, and the maxOf below keeps sent from ever going down.
                    result.copy(phase = OfflinePhase.RECORDING_LOCAL)
                } else {
                    result
                }
                val days = AppPrefs.audioRetentionDays(app)
                OfflineMeetingSync.publish(
                    adjusted.toState(active, retentionNote = OfflineMeetingRetention.retentionNote(days)),
                )
                syncAfterRound(result.phase)
                val st = OfflineMeetingSync.state.value
                val line = offlineStatusLine(st)
                _state.value = _state.value.copy(
                    sent = maxOf(_state.value.sent, result.confirmedSegments),
                    segmentId = "",
                    phase = st.phase,
                    note = if (line.isBlank()) st.note else line,
                    failure = result.failure,
                    pendingSegments = result.pendingSegments,
                    confirmedSegments = result.confirmedSegments,
                    totalSegments = result.totalSegments,
                    drafts = result.drafts,
                )
                runCatching { purgeExpiredAudio(app, store) }
                refreshPendingSummary(app)
                notifyIfRunning()
            }
            // The RetryOutcome comes from the gate, not from the block, which returns Unit.
            return syncGate.run(timeoutMs, block)
        }
    }
}
