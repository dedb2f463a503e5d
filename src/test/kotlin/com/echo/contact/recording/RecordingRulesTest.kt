/*
 * Checks the recording rules without the UI: SegmentCutter cuts a PCM stream into fixed-length
 * segments by counting samples, SegmentWriter writes FLAC through the host encoder or falls back
 * to WAV with a reason, and MeetingDraftStore merges saves from the recorder and the sync.
 * Robolectric supplies the application cache directory and the media codec shadows. The encoder
 * test registers a fake FLAC codec and resets the codec list afterwards.
 */
package com.echo.contact.recording

import android.media.MediaFormat
import com.echo.contact.audio.SegmentFormat
import com.echo.contact.service.DraftPause
import com.echo.contact.service.DraftSegment
import com.echo.contact.service.MeetingDraft
import com.echo.contact.service.MeetingDraftStore
import com.echo.contact.service.SegmentCutter
import com.echo.contact.service.SegmentWriter
import com.echo.contact.service.inspectSegmentFile
import com.echo.contact.service.segmentFormatNote
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    /**
     * A getter, so each use reads the cache directory of the application Robolectric built for the
     * running test.
     */
    private val dir get() = RuntimeEnvironment.getApplication().cacheDir

    @Test
    fun cutsSegmentsOnTheSampleClockWithoutLosingSamples() {
        val c = SegmentCutter(15)
        val frame = ShortArray(1000) { it.toShort() }
        // 560 frames of 1000 samples make 560,000 samples, which is 35 s at the 16,000 samples per
        // second the later asserts use. That seals two 15 s segments of 240,000 samples each and
        // leaves 5 s open.
        val cuts = (1..560).flatMap { c.feed(frame, 1000) } // 35 s of 1000-sample frames
        assertEquals(listOf(0.0, 15.0), cuts.map { it.startOffsetSeconds })
        assertEquals(listOf(15.0, 15.0), cuts.map { it.durationSeconds })
        // The open segment holds 560,000 − 2 × 240,000 = 80,000 samples, which is 5 s.
        assertEquals(5.0, c.segmentElapsedSeconds, 0.0)
        // A frame straddling the boundary is split exactly: the second segment starts where the first ended.
        assertEquals(999.toShort(), cuts[0].pcm.last()); assertEquals(0.toShort(), cuts[1].pcm[0])
        // With 1-second segments, each segment holds 16,000 samples.
        c.segmentSeconds = 1 // shorter than what the open segment already holds: sealed at the next feed
        // One more sample makes 80,001 open samples. That seals five full 16,000-sample segments
        // in this one call and leaves one sample open.
        val early = c.feed(frame, 1)
        assertEquals(List(5) { 16000 }, early.map { it.pcm.size })
        // recordedSeconds counts every sample fed, including the one still open.
        assertEquals(35.0 + 1 / 16000.0, c.recordedSeconds, 1e-9)
        // flush hands back the open remainder even though it is short of a segment. A second flush
        // has nothing open and returns null.
        assertEquals(1, c.flush()!!.pcm.size)
        assertNull(c.flush())
    }

    @Test
    fun writesFlacThroughTheEncoderElseWavWithTheReason() {
        // One second of mono samples running from −100 to 99, so the WAV data is 32,000 bytes.
        val pcm = ShortArray(16000) { (it % 200 - 100).toShort() }
        // No FLAC encoder is registered yet, so the writer falls back to WAV. It adds the
        // extension to the base name it was given.
        val (wav, w) = SegmentWriter.write(File(dir, "seg-0001"), pcm)
        assertEquals(SegmentFormat.WAV to "这台手机没有 FLAC 编码器", w.format to w.reason)
        assertEquals("seg-0001.wav", wav.name)
        val b = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + 32000, wav.length().toInt())
        // Standard WAV header fields at these offsets: RIFF size at 4 (36 + data), sample rate at
        // 24, byte rate at 28 (16,000 × 2), data size at 40.
        assertEquals(listOf(36 + 32000, 16000, 32000, 32000), listOf(b.getInt(4), b.getInt(24), b.getInt(28), b.getInt(40)))
        // Format 1 (PCM) at offset 20, one channel at 22, 16 bits per sample at 34.
        assertEquals(listOf<Short>(1, 1, 16), listOf(b.getShort(20), b.getShort(22), b.getShort(34)))
        assertEquals(pcm.toList(), (0 until 16000).map { b.getShort(44 + 2 * it) })
        assertNull(inspectSegmentFile(wav, 1))
        // When the note has a reason, it names the segment, the reason and the meeting's running
        // WAV count. For FLAC with an empty reason, the note is empty.
        assertEquals("第 2 段用 WAV（这台手机没有 FLAC 编码器） · 本场已有 2 段用 WAV", segmentFormatNote(2, w.format, w.reason, 2))

        // The host's encoder: its output, in order, is the file; output that is not FLAC falls back to WAV.
        fun encoder(header: String) {
            ShadowMediaCodecList.reset()
            val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, 16000, 1)).setIsEncoder(true).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("flac.enc").setIsEncoder(true)
                .setCapabilities(caps).build())
            var first = true
            // The fake codec copies each input buffer to its output and puts the given header
            // before the first one. A correct writer therefore produces the header followed by the
            // raw PCM.
            ShadowMediaCodec.addEncoder("flac.enc", ShadowMediaCodec.CodecConfig(64000, 64000) { i, o ->
                if (first) o.put(header.toByteArray()).also { first = false }
                o.put(i)
            })
        }
        encoder("fLaC")
        val (flac, f) = SegmentWriter.write(File(dir, "seg-0002"), pcm)
        assertEquals(SegmentFormat.FLAC to "", f.format to f.reason)
        // The 4 header bytes plus the 32,000 PCM bytes: the encoder output is saved as it comes.
        assertEquals(4 + 32000, flac.length().toInt())
        assertEquals("", segmentFormatNote(2, f.format, f.reason, 1))
        encoder("junk")
        val (back, j) = SegmentWriter.write(File(dir, "seg-0003"), pcm)
        assertEquals(SegmentFormat.WAV to "FLAC 编码器给的不是 FLAC 数据", j.format to j.reason)
        // When the encoder output is rejected, no .flac file is left behind, only the WAV.
        assertFalse(File(dir, "seg-0003.flac").exists()); assertTrue(back.exists())
        ShadowMediaCodecList.reset()
    }

    @Test
    fun draftStoreMergesRecorderAndSyncWrites() {
        val store = MeetingDraftStore(RuntimeEnvironment.getApplication())
        // Segment n starts at 15 × (n − 1) seconds and lasts 15 s. The name pads to four digits
        // only for n below 10.
        val seg = { n: Int -> DraftSegment(n, "seg-000$n.wav", SegmentFormat.WAV, 15.0 * (n - 1), 15.0) }
        val rec = MeetingDraft("c1", recording = true, startedAt = "2025-01-02T10:00:00", segments = listOf(seg(1)))
        store.save(rec)
        // Sync confirms segment 1 and learns the server id, from its own (older) copy.
        store.save(store.markAcknowledged(rec.copy(serverMeetingId = 7), 1))
        // The recorder, unaware, adds segment 2, a pause, and ends the meeting.
        store.save(rec.copy(segments = listOf(seg(1), seg(2)), pauses = listOf(DraftPause(3.0, 9.0)), recording = false, endedAt = "2025-01-02T10:01:00"))
        // A late sync write from before the end must not reopen it nor drop segment 2.
        store.save(rec.copy(serverMeetingId = 7, acknowledgedSegments = 1))
        val d = store.load("c1")!!
        assertEquals(listOf(1, 2), d.segments.map { it.seq })
        // With two segments and one acknowledged, one counts as confirmed and one as pending.
        assertEquals(listOf(1, 7, 1, 1), listOf(d.acknowledgedSegments, d.serverMeetingId, d.confirmedSegments, d.pendingSegments))
        assertEquals(listOf(false, true), listOf(d.recording, d.endedAt == "2025-01-02T10:01:00"))
        assertEquals(listOf(DraftPause(3.0, 9.0)), d.pauses)
        // Audio files of one draft share a folder and are named by each segment's file name.
        assertEquals(File(store.audioFileOf("c1", seg(1)).parentFile, "seg-0002.wav"), store.audioFileOf("c1", seg(2)))
        assertEquals(listOf("c1"), store.pending().map { it.clientId })
        // Once marked uploaded, the draft leaves pending() but is still listed.
        store.save(store.markUploaded(d))
        assertTrue(store.pending().isEmpty()); assertEquals(1, store.list().size)
    }
}
