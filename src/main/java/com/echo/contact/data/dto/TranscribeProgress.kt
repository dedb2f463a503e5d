/*
 * Transcription progress of one meeting, a value of the map GET api/transcribe/status
 * answers (keyed by meeting id as text); only meetings being transcribed are listed.
 */
package com.echo.contact.data.dto

data class TranscribeProgress(
    /** 0..100. */
    val percent: Int = 0,
)
