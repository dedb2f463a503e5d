/*
 * Holds the lightweight screen's state as separate StateFlows for pairing, the meeting list, the
 * open meeting's detail and segment playback, plus a SharedFlow of one-off events such as messages
 * and share requests. Pairing is reloaded from local storage first, and api() builds a client only
 * from the stored base URL, so list, detail and playback requests all depend on that state.
 * loadDetail chains the detail, summary, topics and transcript requests and rechecks the open
 * meeting id after each suspension, so a stale result does not overwrite a newer meeting. Playback
 * goes through one lazily created player whose state callback is rebound to the segment last
 * started, and export needs a loaded detail with a nonblank summary.
 */
package com.echo.contact.lite

import android.app.Application
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.echo.contact.audio.MeetingAudio
import com.echo.contact.audio.MeetingAudioPlayer
import com.echo.contact.data.ApiClient
import com.echo.contact.data.EchoApi
import com.echo.contact.data.MeetingAudioFetcher
import com.echo.contact.service.MeetingMicService
import com.echo.contact.service.PendingSyncSummary
import com.echo.contact.ui.BaseViewModel
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tag for playback and audio-fetch failure logs.
 */
private const val TAG = "LitePlayback"

/** 轻量界面的状态与操作。 */
class LiteViewModel(app: Application) : BaseViewModel(app) {
    internal val _pair = MutableStateFlow(LitePairState())
    val pair: StateFlow<LitePairState> = _pair.asStateFlow()

    internal val _meetings = MutableStateFlow(LiteMeetingsState())
    val meetings: StateFlow<LiteMeetingsState> = _meetings.asStateFlow()

    private val _detail = MutableStateFlow(LiteMeetingDetailState())
    val detail: StateFlow<LiteMeetingDetailState> = _detail.asStateFlow()

    /**
     * Every emit uses tryEmit, so an event is dropped when eight are already buffered for a slow
     * collector, and events sent while nothing collects are not kept.
     */
    private val _events = MutableSharedFlow<LiteUiEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<LiteUiEvent> = _events.asSharedFlow()

    /**
     * detailJob lets a new detail load or a disconnect cancel the previous load; playbackJob does
     * the same for a segment audio fetch.
     */
    private var detailJob: Job? = null
    private var playbackJob: Job? = null

    /**
     * Created on first use, which is the first stopSegmentPlayback call, because that calls
     * release(); openMeeting makes that call.
     */
    private val audioPlayer by lazy { MeetingAudioPlayer(getApplication()) }
    private val _playback = MutableStateFlow(LitePlaybackState())
    val playback: StateFlow<LitePlaybackState> = _playback.asStateFlow()

    /**
     * refreshPairing only launches a coroutine, so pair state stays at its defaults until the
     * stored values are read back.
     */
    init {
        refreshPairing()
        // 打开页面时通知录音服务；失败忽略
        runCatching { MeetingMicService.onAppOpened(getApplication()) }
    }

    /**
     * Returns null when the stored base URL is null or blank after trimming; otherwise it builds a
     * new client on every call.
     */
    private fun api(): EchoApi? {
        val base = _pair.value.baseUrl?.trim().orEmpty()
        return if (base.isEmpty()) null else ApiClient.create(base)
    }

    /** 从本地读回配对信息；未配对时清空会议列表和详情。 */
    private suspend fun reloadPairState() {
        val paired = withContext(Dispatchers.IO) { reloadPairStatePaired() }
        val base = withContext(Dispatchers.IO) { reloadPairStateBase() }
        val name = withContext(Dispatchers.IO) { reloadPairStateName() }
        // A stored name of null becomes "". The previous connected value is kept only while
        // paired; unpaired gives null, meaning unknown rather than failed.
        _pair.value = LitePairState(paired, base, name ?: "", if (paired) _pair.value.connected else null)
        if (!paired) {
            _meetings.value = LiteMeetingsState()
            _detail.value = LiteMeetingDetailState()
        }
    }

    fun refreshPairing() {
        viewModelScope.launch {
            reloadPairState()
            if (_pair.value.paired) probeConnection()
        }
    }

    /** 用已存的地址探测能否连上电脑。 */
    fun probeConnection() {
        // A blank address fails at once with connected = false, without a network attempt.
        val base = _pair.value.baseUrl?.trim().orEmpty()
        if (base.isEmpty()) {
            _pair.value = _pair.value.copy(connected = false, message = "还没配对")
            return
        }
        viewModelScope.launch { probeConnection(base) }
    }

    /**
     * probeConnection and loadMeetings each launch their own coroutine, so they run alongside each
     * other and are not awaited; the pending summary is refreshed on IO and its result is
     * discarded.
     */
    fun refresh() {
        viewModelScope.launch {
            reloadPairState()
            if (_pair.value.paired) probeConnection()
            loadMeetings()
            withContext(Dispatchers.IO) { refreshPending() }
        }
    }

    /**
     * Returns an empty default summary when the service call throws.
     */
    fun refreshPending(): PendingSyncSummary =
        runCatching { MeetingMicService.refreshPendingSummary(getApplication()) }.getOrDefault(PendingSyncSummary())

    fun loadMeetings(limit: Int = 20, silent: Boolean = false) {
        val c = api() ?: run {
            // The unpaired error is set even when silent is true, and loading is cleared.
            _meetings.value = _meetings.value.copy(loading = false, error = "还没配对：先连上电脑才能看会议列表")
            return
        }
        // A silent load keeps the current loading flag and error, so a background refresh does not
        // show a spinner or hide an earlier error.
        if (!silent) {
            _meetings.value = _meetings.value.copy(loading = true, error = null)
        }
        viewModelScope.launch { loadMeetingsBody(c, limit) }
    }

    fun onPaired() {
        viewModelScope.launch {
            reloadPairState()
            // Called here even if pairing was not stored; probeConnection handles a blank address
            // itself.
            probeConnection()
            loadMeetings()
            // 配对后通知录音服务；失败忽略
            runCatching { MeetingMicService.onAppOpened(getApplication()) }
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            // The detail load is cancelled before the states are reset, so an in-flight load
            // cannot write a meeting back after disconnect. Playback stops without clearing any
            // audio cache.
            detailJob?.cancel()
            detailJob = null
            stopSegmentPlayback()
            withContext(Dispatchers.IO) { clearPairStore() }
            _pair.value = LitePairState()
            _meetings.value = LiteMeetingsState()
            _detail.value = LiteMeetingDetailState()
            message("已断开配对")
        }
    }

    fun openMeeting(id: Int) {
        stopSegmentPlayback()
        // Replaces the whole detail state, so the previous meeting's content disappears;
        // refreshMeeting below keeps the current content visible while reloading.
        _detail.value = LiteMeetingDetailState(id = id, loading = true)
        loadDetail(id)
    }

    fun refreshMeeting(id: Int) {
        stopSegmentPlayback()
        _detail.value = _detail.value.copy(id = id, loading = true)
        loadDetail(id)
    }

    /** 读取会议详情、纪要、话题和逐字稿；期间若切换到别的会议就放弃结果。 */
    private fun loadDetail(id: Int) {
        val c = api()
        val base = _pair.value.baseUrl?.trim().orEmpty()
        if (c == null || base.isEmpty()) {
            _detail.value = LiteMeetingDetailState(id = id, loading = false, error = "还没配对")
            return
        }
        detailJob?.cancel()
        detailJob = viewModelScope.launch {
            // A newer openMeeting may have changed the id before this coroutine starts.
            if (_detail.value.id != id) return@launch
            val detailResp = try {
                c.meetingDetail(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                if (_detail.value.id == id) {
                    _detail.value = LiteMeetingDetailState(id = id, loading = false, error = "无法连接：${e.message}")
                }
                return@launch
            } catch (e: Exception) {
                if (_detail.value.id == id) {
                    _detail.value = LiteMeetingDetailState(id = id, loading = false, error = "读取会议出错：${e.message}")
                }
                return@launch
            }
            // Every suspension from here on is followed by the same id check, because the user can
            // open another meeting at any point.
            if (_detail.value.id != id) return@launch
            if (!detailResp.isSuccessful) {
                _detail.value = LiteMeetingDetailState(
                    id = id,
                    loading = false,
                    error = if (detailResp.code() == 404) "这场会议不在了" else parseError(detailResp),
                )
                return@launch
            }
            // A null body reads as "", which the blank check below treats as a failed detail.
            val raw = withContext(Dispatchers.IO) { detailResp.body()?.string().orEmpty() }
            if (_detail.value.id != id) return@launch
            val d = withContext(Dispatchers.IO) { parseMeetingDetail(raw) }
            if (raw.isBlank() || d == null) {
                if (_detail.value.id == id) {
                    _detail.value = LiteMeetingDetailState(
                        id = id,
                        loading = false,
                        error = "详情读取失败：电脑返回的内容不是会议详情",
                    )
                }
                return@launch
            }
            // Remote segments come from the same raw detail text; pending segments still stored on
            // the phone come from the recording service.
            val remoteSegments = withContext(Dispatchers.IO) { parseRemoteSegments(raw) }
            val localPending = withContext(Dispatchers.IO) {
                findLocalPending(id)
            }
            if (_detail.value.id != id) return@launch

            var summary = ""
            var summaryNote: String? = null
            try {
                val resp = c.meetingFile(id, "summary")
                if (resp.isSuccessful) {
                    val text = withContext(Dispatchers.IO) { resp.body()?.string().orEmpty() }.trim()
                    if (text.isNotEmpty()) summary = text else summaryNote = "纪要文件是空的"
                } else if (resp.code() != 404) {
                    summaryNote = "读取纪要失败：${parseError(resp)}"
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                summaryNote = "读取纪要失败：${e.message}"
            } catch (e: Exception) {
                summaryNote = "读取纪要失败：${e.message}"
            }
            if (_detail.value.id != id) return@launch

            // Any failure or non-success code gives an empty topic list with no note.
            val topics = try {
                val resp = c.meetingFile(id, "topics")
                if (resp.isSuccessful) {
                    LiteTopics.parse(withContext(Dispatchers.IO) { resp.body()?.string().orEmpty() })
                } else {
                    emptyList()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 话题读取失败时留空
                emptyList()
            }
            if (_detail.value.id != id) return@launch

            var transcript = ""
            try {
                val resp = c.meetingFile(id, "transcript")
                if (resp.isSuccessful) {
                    transcript = withContext(Dispatchers.IO) { resp.body()?.string().orEmpty() }.trim()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 读不到逐字稿时下面用详情里的逐句内容补上
            }
            // A blank or failed transcript download falls back to text built from the detail's own
            // lines.
            if (transcript.isBlank()) transcript = LiteFormat.transcriptFromLines(d)
            if (_detail.value.id != id) return@launch
            // Arguments are positional and must follow LiteMeetingDetailState's constructor order;
            // the final null clears any earlier error.
            _detail.value = LiteMeetingDetailState(
                id,
                false,
                d,
                summary,
                summaryNote,
                topics,
                transcript,
                LiteSegments.rows(remoteSegments, localPending, d.segmentCount),
                null,
            )
        }
    }

    fun onSegmentTap(index: Int) {
        // Taps on an index not among the current rows are ignored.
        val row = _detail.value.segments.firstOrNull { it.index == index } ?: return
        if (row.pending) {
            message("这段还在手机里，补传后才能播放")
            return
        }
        // LitePlayback.onRowTap decides from the current playback state whether the tap plays or
        // stops; stopping passes the open meeting id, so that meeting's cached segment audio is
        // also deleted.
        when (LitePlayback.onRowTap(_playback.value, index)) {
            is LitePlaybackAction.Play -> { playSegment(index) }
            is LitePlaybackAction.Stop -> stopSegmentPlayback(_detail.value.id)
        }
    }

    fun toggleSegmentPause() {
        // In any status other than playing or paused the tap does nothing.
        when (_playback.value.status) {
            LitePlaybackStatus.PLAYING -> audioPlayer.pause()
            LitePlaybackStatus.PAUSED -> audioPlayer.resume()
            else -> Unit
        }
    }

    /** 停止播放；[clearCacheFor] 非空时删掉该会议的段音频缓存 */
    fun stopSegmentPlayback(clearCacheFor: Int? = null) {
        // The fetch job is cancelled before the player is released, so a fetch that is still
        // running cannot start playback afterwards.
        playbackJob?.cancel()
        playbackJob = null
        audioPlayer.release()
        _playback.value = LitePlayback.stopped()
        if (clearCacheFor != null) clearSegmentCache(clearCacheFor)
    }

    private fun audioCacheDir(): File =
        File(getApplication<Application>().cacheDir, "meeting-audio")

    /** 删除某会议已下载的段音频 */
    private fun clearSegmentCache(mid: Int) {
        runCatching {
            // The "-seg" in the prefix stops meeting 1 from matching meeting 12's files:
            // "meeting-1-seg" is not a prefix of "meeting-12-seg…". listFiles returns null when
            // the directory does not exist, and the safe call then skips deletion.
            audioCacheDir().listFiles { f -> f.name.startsWith("meeting-$mid-seg") }
                ?.forEach { it.delete() }
        }
    }

    private fun playSegment(index: Int) {
        val mid = _detail.value.id
        // Ids of zero or below are treated as no meeting loaded, so the tap fails without a
        // request.
        if (mid <= 0) {
            Log.w(TAG, "seg=$index 播放失败：会议还没加载完")
            _playback.value = LitePlayback.failed(LitePlayback.loading(index), index); return
        }
        playbackJob?.cancel()
        _playback.value = LitePlayback.loading(index)
        // The callback is replaced on every play and captures this mid and index, so player events
        // are reported against the segment started last.
        audioPlayer.onState = { state, msg ->
            val cur = _playback.value
            when (state) {
                MeetingAudioPlayer.State.LOADING ->
                    if (cur.index == index) _playback.value = LitePlayback.loading(index)
                MeetingAudioPlayer.State.PLAYING -> _playback.value = LitePlayback.playing(cur, index)
                MeetingAudioPlayer.State.PAUSED -> _playback.value = LitePlayback.paused(cur, index)
                MeetingAudioPlayer.State.DONE -> _playback.value = LitePlayback.completed(cur, index)
                MeetingAudioPlayer.State.ERROR -> {
                    Log.w(TAG, "mid=$mid seg=$index 播放失败：$msg")
                    // 删掉该段的缓存文件
                    runCatching { File(audioCacheDir(), MeetingAudio.cacheName(mid, index)).delete() }
                    _playback.value = LitePlayback.failed(cur, index)
                }
                else -> Unit
            }
        }
        playbackJob = viewModelScope.launch {
            val c = api() ?: run {
                Log.w(TAG, "mid=$mid seg=$index 播放失败：还没配对")
                _playback.value = LitePlayback.failed(_playback.value, index); return@launch
            }
            val fetcher = MeetingAudioFetcher(c, audioCacheDir())
            val out = withContext(Dispatchers.IO) { fetchSegmentOutcome(fetcher, mid, index) }
            // Stops here if another tap or stopSegmentPlayback cancelled this job while the file
            // was being fetched.
            if (!isActive) return@launch
            when (out) {
                is MeetingAudioFetcher.Outcome.Failed -> {
                    Log.w(TAG, "mid=$mid seg=$index 取音频失败：${out.message}")
                    _playback.value = LitePlayback.failed(_playback.value, index)
                }
                is MeetingAudioFetcher.Outcome.Cached -> audioPlayer.play(out.file, index)
                is MeetingAudioFetcher.Outcome.Downloaded -> audioPlayer.play(out.file, index)
            }
        }
    }

    fun shareCurrent() {
        viewModelScope.launch {
            exportBlockedMessage()?.let { message(it); return@launch }
            // runCatching on IO turns both IOException and the IllegalStateException from error()
            // into a message for the user.
            val outcome = withContext(Dispatchers.IO) { runCatching { buildExport() } }
            val built = outcome.getOrElse {
                message("生成失败：${it.message ?: "未知错误"}")
                return@launch
            }
            _events.tryEmit(LiteUiEvent.Share(built.file, LiteShareExport.shareText(built.title, built.date)))
        }
    }

    fun saveCurrent() {
        viewModelScope.launch {
            exportBlockedMessage()?.let { message(it); return@launch }
            // The exported text is sent as an ordinary message event.
            val text = withContext(Dispatchers.IO) { saveCurrentText() }
            _events.tryEmit(LiteUiEvent.Message(text))
        }
    }

    /** 分享/导出要纪要在场；返回非空即阻止并提示的文案。 */
    private fun exportBlockedMessage(): String? {
        val st = _detail.value
        if (st.detail == null) return "会议还没加载完"
        if (st.summary.isBlank()) return st.summaryNote?.takeIf { it.isNotBlank() } ?: "电脑还没生成纪要，先不导出"
        return null
    }

    /** 生成导出用的 HTML 文件；会议未加载或缺纪要时抛错。 */
    @Throws(IOException::class)
    internal fun buildExport(): LiteBuiltExport {
        val st = _detail.value
        val d = st.detail ?: error("会议还没加载完")
        if (st.summary.isBlank()) error(st.summaryNote?.takeIf { it.isNotBlank() } ?: "电脑还没生成纪要")
        val title = LiteFormat.meetingTitle(d.title, d.name)
        val html = LiteShareExport.html(
            title = title,
            startedAt = d.startedAt.orEmpty(),
            durationSeconds = d.durationSeconds ?: 0.0,
            status = d.status.orEmpty(),
            summaryMarkdown = st.summary,
            topicsMarkdown = LiteTopics.toMarkdown(st.topics),
            transcript = st.transcript,
            mermaidJs = LiteAssets.mermaidJs(getApplication()),
        )
        val name = LiteShareExport.fileName(d.title, d.startedAt.orEmpty())
        val file = LiteShareExport.writeTo(getApplication<Application>().cacheDir, name, html)
        return LiteBuiltExport(file, name, title, LiteShareExport.dateForFile(d.startedAt.orEmpty()))
    }

    fun startRecording() {
        // Failure to start or stop recording is shown to the user; setPaused and syncNow below
        // ignore failures silently.
        runCatching { MeetingMicService.start(getApplication()) }
            .onFailure { message("起不了录音服务：${it.message}") }
    }

    fun stopRecording() {
        runCatching { MeetingMicService.stop(getApplication()) }
            .onFailure { message("停录音失败：${it.message}") }
    }

    fun setPaused(paused: Boolean) {
        runCatching { MeetingMicService.setPaused(getApplication(), paused) }
    }

    fun syncNow() {
        runCatching { MeetingMicService.syncNow(getApplication()) }
    }

    private fun message(text: String) {
        _events.tryEmit(LiteUiEvent.Message(text))
    }
}
