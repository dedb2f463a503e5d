/*
 * Plays one meeting audio segment at a time while holding media/speech audio focus. play requests
 * focus before creating the player, and every stop path goes through stopPlayer, which releases
 * the player, abandons focus and reports IDLE. Callers learn of state changes only through
 * onState, and currentSeg survives completion and errors so they can tell which segment ended.
 */
package com.echo.contact.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import java.io.File

/**
 * 会议音频回放。
 *
 * 用 MediaPlayer 播放，并处理音频焦点（被其他应用抢占时暂停/恢复，可压低时降低音量）。
 */
class MeetingAudioPlayer(context: Context) {

    enum class State { IDLE, LOADING, PLAYING, PAUSED, DONE, ERROR }

    /** 当前播放的段号；停止且不保留时归零。 */
    var currentSeg: Int = 0
        private set

    /** 播放状态变化回调。 */
    var onState: ((State, String) -> Unit)? = null

    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var focusRequest: AudioFocusRequest? = null
    private var pausedByFocus = false

    /**
     * A permanent loss clears pausedByFocus, so a later GAIN never resumes playback. GAIN restores
     * full volume after a duck to 0.2, and it resumes only after a transient pause.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                pausedByFocus = false
                pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // 暂时失去焦点：只有正在播才暂停，并记下以便重新拿到焦点时恢复
                if (isPlaying) {
                    pausedByFocus = true
                    pause()
                }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                try { player?.setVolume(1f, 1f) } catch (_: Throwable) {}
                if (pausedByFocus) { pausedByFocus = false; resume() }
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                try { player?.setVolume(0.2f, 0.2f) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * False when there is no player or when the query throws.
     */
    val isPlaying: Boolean
        get() = try { player?.isPlaying == true } catch (_: Throwable) { false }

    /** 播放给定音频文件，seg 记为当前段。已在播会被先停掉。 */
    fun play(file: File, seg: Int = 0) {
        // stopPlayer reports IDLE, so listeners always see IDLE before LOADING.
        stopPlayer()
        currentSeg = seg
        // When focus is denied, no player is created and the segment is reset to 0.
        if (!requestFocus()) {
            currentSeg = 0
            onState?.invoke(State.ERROR, "现在不能播放（音频被其他应用占用）")
            return
        }
        onState?.invoke(State.LOADING, "")
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setDataSource(appContext, Uri.fromFile(file))
            // PLAYING is reported even if start throws.
            mp.setOnPreparedListener { try { it.start() } catch (_: Throwable) {}; onState?.invoke(State.PLAYING, "") }
            mp.setOnCompletionListener { onState?.invoke(State.DONE, ""); stopPlayer(keepSeg = true) }
            // Returning true marks the error as handled, so the completion listener does not also
            // report DONE.
            mp.setOnErrorListener { _, what, extra -> onState?.invoke(State.ERROR, "播放器出错（$what/$extra）"); stopPlayer(keepSeg = true); true }
            mp.prepareAsync()
        } catch (e: Exception) {
            onState?.invoke(State.ERROR, "打不开这段音频：${e.message ?: e.javaClass.simpleName}")
            stopPlayer(keepSeg = true)
        }
    }

    fun pause() {
        val mp = player ?: return
        // Only a player that is actually playing is paused and reported, so pausing an idle or
        // already paused one does nothing.
        if (try { mp.isPlaying } catch (_: Throwable) { false }) {
            try { mp.pause() } catch (_: Throwable) {}
            onState?.invoke(State.PAUSED, "")
        }
    }

    fun resume() {
        val mp = player ?: return
        // Focus is not requested again here, and PLAYING is reported even if start throws.
        try { mp.start() } catch (_: Throwable) {}
        onState?.invoke(State.PLAYING, "")
    }

    fun stop(keepSeg: Boolean = false) {
        stopPlayer(keepSeg)
    }

    /**
     * Same as stop() with the default, so currentSeg becomes 0.
     */
    fun release() {
        stopPlayer()
    }

    private fun requestFocus(): Boolean {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attrs)
            .setOnAudioFocusChangeListener(focusListener)
            .build()
        // Kept so abandonFocus releases this same request. A request that throws counts as denied.
        focusRequest = req
        return try {
            audioManager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (_: Throwable) { false }
    }

    private fun abandonFocus() {
        focusRequest?.let { try { audioManager.abandonAudioFocusRequest(it) } catch (_: Throwable) {} }
        focusRequest = null
    }

    private fun stopPlayer(keepSeg: Boolean = false) {
        val mp = player
        // The field is cleared before teardown, so isPlaying, pause and resume see no player while
        // it is being released.
        player = null
        try { mp?.stop() } catch (_: Throwable) {}
        try { mp?.release() } catch (_: Throwable) {}
        abandonFocus()
        pausedByFocus = false
        if (!keepSeg) { currentSeg = 0 }
        // IDLE is reported even when there was no player. For example, after completion the caller
        // gets DONE, then IDLE with currentSeg kept.
        onState?.invoke(State.IDLE, "")
    }
}
