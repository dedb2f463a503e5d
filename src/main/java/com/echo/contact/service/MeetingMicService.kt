/*
 * Runs offline meeting upload rounds as a started service and mirrors their progress into the
 * shared _state. A sync intent reads the pending drafts and checks the Wi-Fi-only setting, then
 * either runs runOfflineSync under the SyncForeground guard or records why it skipped. The stop
 * action cancels the recording job, runs one final sync round limited to 10 seconds, and then
 * stops the service. Every round goes through syncGate, and the start path reads its running flag
 * so a second round is not started while one is active.
 */
package com.echo.contact.service

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.echo.contact.data.ApiClient
import com.echo.contact.data.PairStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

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
     * The recording coroutine: set by the start branch, cancelled and cleared here. After each round it is checked for null, and the service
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
        if (intent?.action == ACTION_START) {
            startRecording()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_PAUSE) {
            recorder?.setPaused(intent.getBooleanExtra(EXTRA_PAUSED, false))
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
                if (waitingForWifi()) {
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
                            syncNote = "补传这一轮出错了（${t.javaClass.simpleName}）：音频都还在手机里，下次接着传",
                            syncBusy = false,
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
                        syncNote = "上一次同步还在跑，这一次没跑（等它完再按）",
                    )
                }
                if (job == null) stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /** 开录：前台通知，然后在 [job] 里收音，直到 [stopEverything]。 */
    private fun startRecording() {
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, recordingNotification(),
            if (Build.VERSION.SDK_INT >= 30) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
        )
        if (job != null) return
        val rec = MeetingRecorder(
            this,
            draftStore,
            AppPrefs.segmentSeconds(this),
            AppPrefs.gainFactor(AppPrefs.micGainDb(this)),
        ) { uploadWhileRecording() }
        recorder = rec
        job = scope.launch {
            try {
                rec.run()
            } catch (c: CancellationException) {
                throw c
            } catch (t: Throwable) {
                Log.e("MeetingMic", "收音出错：${t.javaClass.simpleName} ${t.message}")
                _state.update { it.copy(active = false, error = t.message ?: t.javaClass.simpleName) }
                stopEverything()
            } finally {
                if (recorder === rec) recorder = null
            }
        }
    }

    /**
     * 「仅 Wi-Fi 上传」而当前网络不允许时返回 true：状态记成 WAITING_UPLOAD 而不上传，草稿留在手机里
     * 等下一轮。
     */
    private fun waitingForWifi(): Boolean {
        if (!AppPrefs.wifiOnly(this) || isUploadNetworkAllowed(this)) return false
        _state.value = _state.value.copy(
            syncPhase = OfflinePhase.WAITING_UPLOAD,
            syncNote = "仅 Wi-Fi 上传：当前网络不是 Wi-Fi/VPN，等连上再传",
        )
        return true
    }

    /** 录音中封好一段：开了自动上传就先传（不收尾，收尾留给结束时那一轮）。 */
    private fun uploadWhileRecording() {
        if (!AppPrefs.autoUpload(this) || !PairStore.isPaired(this) || syncGate.running) return
        if (AppPrefs.wifiOnly(this) && !isUploadNetworkAllowed(this)) return
        scope.launch {
            runCatching { runOfflineSync(this@MeetingMicService, draftStore, false, scope = SyncScope.UPLOAD_ONLY) }
        }
    }

    private fun recordingNotification(): Notification =
        SyncForeground.ongoing(this, CHANNEL_ID, "会议录音", "正在录音", "这台手机正在采集；切后台/锁屏不会停。").build()

    /** 关会议：停掉收音，再把剩下的分段限时补传一轮，然后停服务。 */
    private fun stopEverything() {
        // The job is cancelled before the final upload, and clearing it lets the running rounds
        // stop the service. The final round waits until the recording has sealed its last segment.
        val recording = job
        job?.cancel()
        job = null
        scope.launch {
            recording?.join()
            // 「仅 Wi-Fi 上传」而当前网络不允许时，收尾这一轮也不传：段都留在手机里。
            if (waitingForWifi()) {
                refreshPendingSummary(this@MeetingMicService)
                stopSelf()
                return@launch
            }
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
        const val ACTION_START = "com.echo.contact.action.MEETING_START"
        const val ACTION_STOP = "com.echo.contact.action.MEETING_STOP"
        const val ACTION_PAUSE = "com.echo.contact.action.MEETING_PAUSE"
        const val ACTION_SYNC_OFFLINE = "com.echo.contact.action.SYNC_OFFLINE"
        private const val EXTRA_PAUSED = "com.echo.contact.EXTRA_PAUSED"
        private const val CHANNEL_ID = "meeting_mic"
        private const val NOTIFICATION_ID = 0x4d4943

        internal val _state = MutableStateFlow(MicState())
        val state: StateFlow<MicState> = _state.asStateFlow()

        /** The recorder of the running meeting, so a new segment length reaches it at once. */
        @Volatile
        internal var recorder: MeetingRecorder? = null

        private fun intentOf(context: Context, action: String) =
            Intent(context, MeetingMicService::class.java).setAction(action)

        /** 开始录一场会：前台服务收音。 */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, intentOf(context, ACTION_START))
        }

        fun stop(context: Context) {
            context.startService(intentOf(context, ACTION_STOP))
        }

        fun setPaused(context: Context, paused: Boolean) {
            context.startService(intentOf(context, ACTION_PAUSE).putExtra(EXTRA_PAUSED, paused))
        }

        /** 手动补传一轮。 */
        fun syncNow(context: Context) {
            context.startService(intentOf(context, ACTION_SYNC_OFFLINE))
        }

        /** 打开 App 时：不在收音、开了自动上传且手机里还有待传分段，就自动补传一轮。 */
        fun onAppOpened(context: Context) {
            if (_state.value.active || !AppPrefs.autoUpload(context)) return
            if (MeetingDraftStore(context).pending().isEmpty()) return
            context.startService(
                intentOf(context, ACTION_SYNC_OFFLINE).putExtra("com.echo.contact.EXTRA_AUTO_SYNC", true),
            )
        }

        /** 新的分段长度：正在录的会从下一刻起按它切段。 */
        fun setSegmentSeconds(seconds: Int) {
            val s = AppPrefs.normalizeSegmentSeconds(seconds)
            recorder?.segmentSeconds = s
            _state.value = _state.value.copy(segmentSeconds = s)
        }

        private val _pendingSummary = MutableStateFlow(PendingSyncSummary())

        /** 手机里还没传完的草稿汇总（[refreshPendingSummary] 更新）。 */
        val pendingSummary: StateFlow<PendingSyncSummary> = _pendingSummary.asStateFlow()

        /** 重读草稿，更新并返回 [pendingSummary]。 */
        fun refreshPendingSummary(app: Context): PendingSyncSummary {
            val drafts = MeetingDraftStore(app).pending()
            val summary = PendingSyncSummary(
                pendingSegments = drafts.sumOf { it.pendingSegments },
                drafts = drafts.size,
                totalSegments = drafts.sumOf { it.segments.size },
                recordingDrafts = drafts.count { it.recording },
                earliestStartedAt = drafts.minOfOrNull { it.startedAt }.orEmpty(),
                recordingMeetingId = drafts.firstOrNull { it.recording && it.serverMeetingId > 0 }?.serverMeetingId,
            )
            _pendingSummary.value = summary
            return summary
        }

        fun storeOf(app: Context): MeetingDraftStore = MeetingDraftStore(app)

        /** 手动补传一轮（「全部重试」）。 */
        fun retryIntent(context: Context): Intent = intentOf(context, ACTION_SYNC_OFFLINE)

        /**
         * 首页前台时每隔几秒调一次：开了自动上传、已配对、没在录、手机里有待传草稿、没有一轮在跑，
         * 且退避规则（[shouldRetryNow]）说到点了，就自动补传一轮。上一轮连不上时先探一下活：
         * 刚恢复就立即补传并把连败次数清零。
         */
        suspend fun tickFromForeground(context: Context) {
            val app = context.applicationContext
            if (!AppPrefs.autoUpload(app) || !PairStore.isPaired(app) || _state.value.active || syncGate.running) return
            if (withContext(Dispatchers.IO) { MeetingDraftStore(app).pending() }.isEmpty()) return
            val b = autoSyncBackoff
            val reachable = b.wasUnreachable && withContext(Dispatchers.IO) {
                val base = PairStore.baseUrl(app).orEmpty()
                base.isNotBlank() && isReachable(OfflineMeetingTransport(ApiClient.create(base)).reachable().code)
            }
            val now = System.currentTimeMillis()
            if (!shouldRetryNow(now, b.attempts, b.nextAtMs, b.wasUnreachable, reachable)) return
            // Pushed ahead until the round reports back, so the next tick does not start a second one.
            autoSyncBackoff = b.copy(
                attempts = attemptsAfterReachableChange(b.wasUnreachable, reachable, b.attempts),
                nextAtMs = now + BackoffPolicy.BASE_DELAY_MS,
            )
            app.startService(retryIntent(app).putExtra("com.echo.contact.EXTRA_AUTO_SYNC", true))
        }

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
            val baseUrl = PairStore.baseUrl(app).orEmpty()
            // The round body runs only inside syncGate.run; a timeoutMs of 0 is passed through
            // unchanged.
            val block: suspend () -> Unit = {
                val transport = OfflineMeetingTransport(
                    ApiClient.create(baseUrl),
                    ApiClient.createForUpload(baseUrl),
                )
                val active = ActiveDraft.current
                _state.value = _state.value.copy(
                    syncPhase = OfflinePhase.UPLOADING,
                    syncNote = if (manual) "正在同步…" else "正在自动补传…",
                    syncFailure = null,
                    syncBusy = true,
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
                            syncPhase = OfflinePhase.UPLOADING,
                            syncPending = p.segmentsLeft,
                            syncConfirmed = p.segmentsDone,
                            syncTotal = p.segmentsTotal,
                            syncDrafts = p.meetings,
                        )
                        notifyIfRunning()
                        publishSyncProgress(p)
                    },
                    onSegmentDone = { p ->
                        _state.value = _state.value.copy(
                            syncPhase = OfflinePhase.UPLOADING,
                            syncPending = p.segmentsLeft,
                            syncConfirmed = p.segmentsDone,
                            syncTotal = p.segmentsTotal,
                            syncDrafts = p.meetings,
                        )
                        notifyIfRunning()
                        publishSyncProgress(p)
                    },
                    onCalibrated = { refreshPendingSummary(app) },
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
                    syncPhase = st.phase,
                    syncNote = if (line.isBlank()) st.note else line,
                    syncFailure = result.failure,
                    syncPending = result.pendingSegments,
                    syncConfirmed = result.confirmedSegments,
                    syncTotal = result.totalSegments,
                    syncDrafts = result.drafts,
                    syncBusy = false,
                    failedSegments = result.roundFailed,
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
