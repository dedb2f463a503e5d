/*
 * Handles a request body in fixed 256 KiB chunks. The body is first written to a file while its
 * SHA-256 hex is computed, then chunks are read back by index. A helper checks a JSON result to
 * tell whether more chunks are expected.
 */
package com.echo.contact.data

import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.File
import java.io.RandomAccessFile
import okhttp3.RequestBody
import okio.HashingSink
import okio.buffer
import okio.sink

object E2EChunking {
    private const val CHUNK_BYTES = 256 * 1024

    /**
     * An empty body still counts as one chunk; for example, 600000 bytes gives (600000 + 262143) /
     * 262144 = 3 chunks.
     */
    fun chunkCount(total: Long): Int =
        if (total <= 0) 1 else ((total + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()

    fun writeBodyToFile(body: RequestBody, file: File): String {
        val hashing = HashingSink.sha256(file.sink())
        val sink = hashing.buffer()
        try {
            body.writeTo(sink)
            sink.flush()
        } finally {
            sink.close()
        }
        return hashing.hash.hex()
    }

    fun readChunk(file: File, index: Int, total: Long): ByteArray {
        val offset = index.toLong() * CHUNK_BYTES
        // The last chunk is short: index 2 of 600000 bytes starts at 524288 and reads 75712 bytes;
        // an index past the end returns an empty array.
        val len = minOf(CHUNK_BYTES.toLong(), total - offset).toInt()
        if (len <= 0) return ByteArray(0)
        val buf = ByteArray(len)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            raf.readFully(buf)
        }
        return buf
    }

    fun isIncompleteAck(status: Int, result: JsonObject): Boolean {
        val complete = result.get("complete") as? JsonPrimitive
        // Returns true only for a 202 whose "complete" is the boolean false; a missing or
        // non-boolean field returns false.
        return status == 202 && complete != null && complete.isBoolean && !complete.asBoolean
    }
}
