package com.echo.contact.audio

/**
 * How a sealed recording segment is stored on the phone and uploaded. FLAC comes from the
 * platform's encoder, which a device may lack; WAV (16-bit PCM) is the fall-back.
 */
enum class SegmentFormat(val contentType: String, val extension: String) {
    WAV("audio/wav", "wav"),
    FLAC("audio/flac", "flac"),
}
