/*
 * Carries one audio segment for upload, keyed by client id and sequence number, with bytes inline
 * and an optional file. Equality and hashing compare array contents and file paths, so copies
 * holding equal data match.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat

import java.io.File

data class UploadRequest(
    val clientId: String,
    val seq: Int,
    val startedAt: String,
    val source: String,
    val wav: ByteArray,
    val file: File? = null,
    val format: SegmentFormat = SegmentFormat.WAV,
) {
    /**
     * Byte arrays are compared with contentEquals because a data class would compare references.
     * Files match by absolute path, and two nulls count as equal.
     */
    override fun equals(other: Any?): Boolean =
        other is UploadRequest &&
            other.clientId == clientId &&
            other.seq == seq &&
            other.startedAt == startedAt &&
            other.source == source &&
            other.format == format &&
            other.wav.contentEquals(wav) &&
            other.file?.absolutePath == file?.absolutePath

    override fun hashCode(): Int {
        var result = clientId.hashCode()
        result = 31 * result + seq
        result = 31 * result + startedAt.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + format.hashCode()
        result = 31 * result + wav.contentHashCode()
        result = 31 * result + (file?.absolutePath?.hashCode() ?: 0)
        return result
    }
}
