/*
 * Runs a microphone self-test. start launches one coroutine that records 16-bit mono audio on the
 * IO dispatcher and publishes an RMS level after each read. The level and a running flag are
 * exposed through read-only StateFlows. stop cancels that coroutine and resets both flows. The
 * coroutine's finally block also resets them, but only while it is still the job field, so an old
 * run ending late never clears a newer run's state.
 */
package com.echo.contact.lite

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.echo.contact.audio.InputDevices
import com.echo.contact.service.rms
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lite 麦克风自测：录音并用 RMS（[rms]）驱动一根电平条。
 *
 * [start] 幂等；[stop] 幂等。
 */
class LiteMicTester(context: Context) {
    private val app = context.applicationContext
    /**
     * SupervisorJob keeps one failed self-test coroutine from cancelling the scope, so later start
     * calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Holds the current run. Its identity is what the finally block in start compares against.
     */
    private var job: Job? = null

    private val _running = MutableStateFlow(false)

    /** 是否自测正在跑。 */
    val running: StateFlow<Boolean> = _running.asStateFlow()

    private val _level = MutableStateFlow(0f)

    /** 当前 RMS 电平。 */
    val level: StateFlow<Float> = _level.asStateFlow()

    /** 开始自测。已在跑时空操作。 */
    @Synchronized
    fun start() {
        // A finished or cancelled job is no longer active, so start can run again after either.
        if (job?.isActive == true) return
        // Set before launching so observers see true at once, even before recording begins.
        _running.value = true
        // LAZY start makes job hold this coroutine before its body runs. Otherwise a quick exit,
        // such as min <= 0, could reach finally while job still held the old value, and running
        // would stay true.
        val started = scope.launch(start = CoroutineStart.LAZY) {
            // Captured so finally can check identity against job.
            val self = coroutineContext[Job]
            try {
                withContext(Dispatchers.IO) { loop() }
            } finally {
                // 只有自己仍是当前任务时才清理状态；已被新的 start() 替换时不动。
                // Under the same lock as start and stop, so a stop then start can't come between the check and the reset.
                synchronized(this@LiteMicTester) {
                    if (job === self) {
                        job = null
                        _running.value = false
                        _level.value = 0f
                    }
                }
            }
        }
        job = started
        started.start()
    }

    /** 停止自测。 */
    @Synchronized
    fun stop() {
        // Clearing job here makes the cancelled coroutine's finally skip its reset, because job
        // !== self. stop then resets the flows itself.
        job?.cancel()
        job = null
        _running.value = false
        _level.value = 0f
    }

    private suspend fun loop() {
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when the parameters are unsupported.
        if (min <= 0) return
        val ar =
            try {
                // Twice the minimum buffer gives headroom between the 100 ms reads.
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    min * 2,
                )
            } catch (e: Exception) {
                return
            }
        // A constructor that doesn't throw can still leave the recorder uninitialized, so it is
        // released before returning.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            runCatching { ar.release() }
            return
        }
        // 显式设置首选输入设备（若有）；失败则沿用平台路由。
        runCatching { InputDevices.preferredInput(app)?.let { ar.setPreferredDevice(it) } }
        // 16000 / 10 = 1600 samples, which is 100 ms of audio per read.
        val frame = ShortArray(SAMPLE_RATE / 10)
        try {
            ar.startRecording()
            while (coroutineContext.isActive) {
                val n = ar.read(frame, 0, frame.size)
                // A read of 0 or an error code publishes nothing and waits 40 ms more, 120 ms in
                // total.
                if (n > 0) _level.value = rms(frame, n) else delay(40)
                // delay is the suspension point where cancellation throws. The catch swallows that
                // exception, and finally still runs.
                delay(80)
            }
        } catch (e: Exception) {
            // 录音出错或被取消时静默结束自测。
        } finally {
            // stop and release run even if startRecording threw.
            runCatching { ar.stop() }
            runCatching { ar.release() }
        }
    }

    private companion object {
        // 麦克风输入采样率。
        const val SAMPLE_RATE = 16_000
    }
}
