package com.echo.contact.pair

import com.echo.contact.data.ApiClient
import com.echo.contact.service.OfflineMeetingTransport
import com.echo.contact.service.SegmentOutcome
import com.echo.contact.service.StartOutcome
import com.echo.contact.service.StartRequest
import com.echo.contact.service.UploadRequest
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 4, job 2: a segment over 256 KiB, uploaded after pairing by ticket, goes in chunks and arrives whole. */
@RunWith(RobolectricTestRunner::class)
class E2EUploadTest {
    @get:Rule
    val stub = StubRule(pair = "ticket")

    @Test
    fun segmentOver256KiBArrivesWholeThroughChunks() = runBlocking {
        val pcm = Random(7).nextBytes(600_000)
        val wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + pcm.size)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(16_000).putInt(32_000)
            .putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm.size).array() + pcm
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "seg-0001.wav").apply { writeBytes(wav) }
        val base = stub.server.baseUrl
        val transport = OfflineMeetingTransport(ApiClient.create(base), ApiClient.createForUpload(base))

        val start = transport.startMeeting(StartRequest("c-1", "2025-03-01T09:30:00", "phone", null, 1, 0, 0.0, emptyList()))
        assertEquals(StartOutcome.Ok(1), start)
        val up = transport.uploadSegment(UploadRequest("c-1", 1, "2025-03-01T09:30:00", "phone", ByteArray(0), file))
        assertEquals(SegmentOutcome.Ok(1, 1, false), up)

        assertArrayEquals(wav, File(stub.server.dataDir, "1/seg-0001.wav").readBytes())
        val c = stub.server.counters
        assertTrue("${c.plain} ${c.sealed} ${c.chunks}", c.chunks.get() >= 3)
        assertEquals(1, c.sealed("api/meeting/segment"))
        assertEquals(0, c.plain("api/meeting/segment") + c.plain("api/meeting/start-phone"))
    }
}
