/*
 * The recording engine behind MeetingMicService. MeetingRecorder reads 16 kHz mono PCM from
 * AudioRecord on the chosen input, applies the mic gain, publishes the level and clocks into the
 * service's state, and hands the samples to SegmentCutter, which seals a segment every
 * segmentSeconds of recorded (not paused) audio. The clocks are counted in samples, so they follow
 * the audio actually read. SegmentWriter stores each sealed segment as FLAC through the platform's
 * encoder where one exists, otherwise as WAV, and the recorder adds it to the meeting's draft on
 * disk. Cancelling run() seals the last partial segment and ends the draft.
 */
package com.echo.contact.service

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.SystemClock
import com.echo.contact.audio.InputDevices
import com.echo.contact.audio.SegmentFormat
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

const val MIC_SAMPLE_RATE = 16_000

/** One sealed piece of audio: its samples and where it sits in the recorded time (seconds). */
class SegmentCut(val pcm: ShortArray, val startOffsetSeconds: Double) {
    val durationSeconds: Double get() = pcm.size.toDouble() / MIC_SAMPLE_RATE
}

/**
 * Cuts the fed samples into segments of [segmentSeconds]. A new length applies to the segment being
 * recorded: if it already holds more, it is sealed at the next feed.
 */
class SegmentCutter(@Volatile var segmentSeconds: Int) {
    private var buf = ShortArray(MIC_SAMPLE_RATE * 10)
    private var size = 0
    private var segmentStart = 0L

    /** Samples fed so far (the recorded, pause-free clock). */
    var recordedSamples = 0L
        private set

    val recordedSeconds: Double get() = recordedSamples.toDouble() / MIC_SAMPLE_RATE
    val segmentElapsedSeconds: Double get() = size.toDouble() / MIC_SAMPLE_RATE

    /** Adds the first [n] samples of [frame]; returns the segments that became full. */
    fun feed(frame: ShortArray, n: Int): List<SegmentCut> {
        val cuts = ArrayList<SegmentCut>()
        var off = 0
        while (true) {
            val limit = segmentSeconds.coerceAtLeast(1) * MIC_SAMPLE_RATE
            if (size >= limit) {
                cuts += take(limit)
                continue
            }
            if (off >= n) break
            val k = minOf(n - off, limit - size)
            ensure(size + k)
            System.arraycopy(frame, off, buf, size, k)
            size += k
            off += k
            recordedSamples += k
        }
        return cuts
    }

    /** The partial segment left at the end, or null when it is empty. */
    fun flush(): SegmentCut? = if (size == 0) null else take(size)

    private fun take(count: Int): SegmentCut {
        val cut = SegmentCut(buf.copyOf(count), segmentStart.toDouble() / MIC_SAMPLE_RATE)
        System.arraycopy(buf, count, buf, 0, size - count)
        size -= count
        segmentStart += count
        return cut
    }

    private fun ensure(capacity: Int) {
        if (capacity > buf.size) buf = buf.copyOf(maxOf(capacity, buf.size * 2))
    }
}

/** Writes a segment as FLAC (platform encoder) or, failing that, WAV. */
object SegmentWriter {
    /** What was written; [reason] says why it is not FLAC (blank for FLAC). */
    data class Written(val format: SegmentFormat, val reason: String)

    /** Writes [pcm] to `<base>.flac` or `<base>.wav`, the one not used is removed. */
    fun write(base: File, pcm: ShortArray): Pair<File, Written> {
        val flac = File(base.path + "." + SegmentFormat.FLAC.extension)
        val reason = runCatching { encodeFlac(flac, pcm) }.getOrElse { "FLAC 编码出错：${it.javaClass.simpleName}" }
        if (reason.isEmpty()) return flac to Written(SegmentFormat.FLAC, "")
        flac.delete()
        val wav = File(base.path + "." + SegmentFormat.WAV.extension)
        writeWav(wav, pcm)
        return wav to Written(SegmentFormat.WAV, reason)
    }

    /** 16-bit mono PCM WAV at [MIC_SAMPLE_RATE]. */
    fun writeWav(file: File, pcm: ShortArray) {
        val data = pcm.size * 2
        val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(MIC_SAMPLE_RATE).putInt(MIC_SAMPLE_RATE * 2).putShort(2).putShort(16)
        out.put("data".toByteArray()).putInt(data)
        pcm.forEach { out.putShort(it) }
        file.writeBytes(out.array())
    }

    /**
     * Encodes [pcm] with the platform's FLAC encoder into [file]: the encoder's header (codec config)
     * and frames, in order. Returns "" on success, else the reason it could not.
     */
    fun encodeFlac(file: File, pcm: ShortArray): String {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, MIC_SAMPLE_RATE, 1)
        val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
            ?: return "这台手机没有 FLAC 编码器"
        val codec = MediaCodec.createByCodecName(name)
        val out = ByteArrayOutputStream()
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            pcm.forEach { bytes.putShort(it) }
            bytes.flip()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var idle = 0
            while (idle < 500) {
                if (!inputDone) {
                    val i = codec.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val input = codec.getInputBuffer(i)!!
                        input.clear()
                        val k = minOf(input.remaining(), bytes.remaining())
                        val slice = bytes.duplicate().apply { limit(position() + k) }
                        input.put(slice)
                        val pts = (bytes.position() / 2) * 1_000_000L / MIC_SAMPLE_RATE
                        bytes.position(bytes.position() + k)
                        inputDone = !bytes.hasRemaining()
                        codec.queueInputBuffer(i, 0, k, pts, if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                    }
                }
                val o = codec.dequeueOutputBuffer(info, 10_000)
                if (o < 0) {
                    idle++
                    continue
                }
                idle = 0
                val buffer = codec.getOutputBuffer(o)!!
                val chunk = ByteArray(info.size)
                buffer.position(info.offset)
                buffer.get(chunk)
                out.write(chunk)
                codec.releaseOutputBuffer(o, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } finally {
            runCatching { codec.stop() }
            codec.release()
        }
        val encoded = out.toByteArray()
        if (encoded.size < 4 || String(encoded, 0, 4, Charsets.US_ASCII) != "fLaC") {
            return "FLAC 编码器给的不是 FLAC 数据"
        }
        file.writeBytes(encoded)
        return ""
    }
}

/**
 * Records one meeting into a new draft. [onSealed] gets the draft after each sealed segment has
 * been saved.
 */
class MeetingRecorder(
    context: Context,
    private val store: MeetingDraftStore,
    segmentSeconds: Int,
    private val gain: Float,
    private val onSealed: (MeetingDraft) -> Unit = {},
) {
    private val app = context.applicationContext
    private val cutter = SegmentCutter(segmentSeconds)
    private val lock = Any()
    private var draft = MeetingDraft(
        clientId = UUID.randomUUID().toString(),
        recording = true,
        startedAt = LocalDateTime.now().format(MeetingDraftStore.ISO),
    )
    /** Wall clock of the start (SystemClock), for the pause intervals. */
    private val startRealtime = SystemClock.elapsedRealtime()
    /** Guarded by [lock]: the open pause's start, and the closed pauses (written into the draft when it is saved). */
    private var pausedAt: Double? = null
    private val pauses = ArrayList<DraftPause>()
    private var wavSegments = 0

    var segmentSeconds: Int
        get() = cutter.segmentSeconds
        set(value) {
            cutter.segmentSeconds = value
        }

    /** 暂停/继续：暂停时读到的声音丢掉；每段暂停（会议开始后的起止秒数）随下一次存草稿记进去。 */
    fun setPaused(paused: Boolean) = synchronized(lock) {
        if (paused == (pausedAt != null)) return@synchronized
        val now = wallSeconds()
        if (paused) {
            pausedAt = now
        } else {
            pauses += DraftPause(pausedAt!!, now)
            pausedAt = null
        }
        publish { it.copy(paused = paused, state = if (paused) RecorderState.PAUSED else RecorderState.RECORDING, level = 0f) }
    }

    /** Records until cancelled; then seals the last partial segment and ends the draft. */
    suspend fun run() {
        val ar = openRecorder()
        saveDraft()
        val frame = ShortArray(MIC_SAMPLE_RATE / 10)
        publish {
            it.copy(
                active = true, paused = false, state = RecorderState.RECORDING, error = "", formatNote = "",
                startedAt = System.currentTimeMillis(), elapsedSeconds = 0.0, segmentElapsedSeconds = 0.0,
                segmentSeconds = cutter.segmentSeconds, level = 0f, sent = 0,
            )
        }
        try {
            ar.startRecording()
            while (coroutineContext.isActive) {
                val n = ar.read(frame, 0, frame.size)
                if (n < 0) throw IllegalStateException("读麦克风出错（$n）")
                var paused = false
                val cuts = synchronized(lock) {
                    paused = pausedAt != null
                    if (paused || n == 0) return@synchronized emptyList()
                    for (i in 0 until n) frame[i] = (frame[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
                    cutter.feed(frame, n)
                }
                cuts.forEach { seal(it) }
                // Every read, an empty one too, republishes the whole recording side, so a concurrent
                // sync write that copied an older state cannot leave a stale flag or clock behind.
                publish {
                    it.copy(
                        active = true,
                        paused = paused,
                        state = if (paused) RecorderState.PAUSED else RecorderState.RECORDING,
                        level = if (paused) 0f else if (n == 0) it.level else rms(frame, n),
                        elapsedSeconds = cutter.recordedSeconds,
                        segmentElapsedSeconds = cutter.segmentElapsedSeconds,
                        segmentSeconds = cutter.segmentSeconds,
                    )
                }
                if (n == 0) delay(20)
            }
        } finally {
            withContext(NonCancellable) {
                runCatching { ar.stop() }
                runCatching { ar.release() }
                publish { it.copy(state = RecorderState.STOPPING, level = 0f) }
                finish()
                publish { it.copy(active = false, paused = false, state = RecorderState.IDLE) }
            }
        }
    }

    /** Seals what is left, closes an open pause and marks the draft ended. */
    private fun finish() {
        synchronized(lock) {
            pausedAt?.let { pauses += DraftPause(it, wallSeconds()) }
            pausedAt = null
        }
        // The final round of the stop uploads this last piece, so no extra upload is asked for.
        cutter.flush()?.let { seal(it, upload = false) }
        draft = draft.copy(
            recording = false,
            endedAt = LocalDateTime.now().format(MeetingDraftStore.ISO),
            durationSeconds = cutter.recordedSeconds,
        )
        saveDraft()
    }

    private fun wallSeconds(): Double = (SystemClock.elapsedRealtime() - startRealtime) / 1000.0

    private fun openRecorder(): AudioRecord {
        val min = AudioRecord.getMinBufferSize(MIC_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (min <= 0) throw IllegalStateException("这台手机不支持 16 kHz 单声道录音")
        val ar = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MIC_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(min * 2, MIC_SAMPLE_RATE / 5),
            )
        } catch (e: SecurityException) {
            throw IllegalStateException("需要麦克风权限才能开始录音")
        }
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            throw IllegalStateException("麦克风打不开（可能被别的应用占用）")
        }
        // 选了输入设备就用它；设不上时沿用系统路由。
        runCatching { InputDevices.preferredInput(app)?.let { ar.setPreferredDevice(it) } }
        return ar
    }

    /** Writes [cut] as the next segment, adds it to the draft on disk and (with [upload]) tells [onSealed]. */
    private fun seal(cut: SegmentCut, upload: Boolean = true) {
        val seq = draft.segments.size + 1
        val base = store.audioFileOf(draft.clientId, DraftSegment(seq, "seg-%04d".format(seq)))
        base.parentFile?.mkdirs()
        val (file, written) = SegmentWriter.write(base, cut.pcm)
        if (written.format == SegmentFormat.WAV) wavSegments++
        val segment = DraftSegment(seq, file.name, written.format, cut.startOffsetSeconds, cut.durationSeconds)
        draft = draft.copy(segments = draft.segments + segment, durationSeconds = cutter.recordedSeconds)
        saveDraft()
        val note = segmentFormatNote(seq, written.format, written.reason, wavSegments)
        publish {
            it.copy(
                formatNote = note.ifBlank { it.formatNote },
                syncPending = draft.pendingSegments,
                syncConfirmed = draft.confirmedSegments,
                syncTotal = draft.segments.size,
            )
        }
        if (upload) onSealed(draft)
    }

    /** Saves the draft (the store merges in what a sync round saved meanwhile) and reloads it. */
    private fun saveDraft() {
        draft = draft.copy(pauses = synchronized(lock) { pauses.toList() })
        store.save(draft)
        draft = store.load(draft.clientId) ?: draft
        ActiveDraft.set(draft)
    }

    private inline fun publish(change: (MicState) -> MicState) {
        MeetingMicService._state.update(change)
    }
}
