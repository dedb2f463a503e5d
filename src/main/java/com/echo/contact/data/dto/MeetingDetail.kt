/*
 * Meeting detail (GET api/meetings/{id}), Gson-decoded from the raw body. The same body also holds
 * "segments": [{index, start, end, duration}] (read by LiteSegments) and "lines", the transcript
 * sentences (start in seconds from the meeting start, speaker, text).
 */
package com.echo.contact.data.dto

data class MeetingDetail(
    val id: Int = 0,
    val title: String? = null,
    val name: String? = null,
    val startedAt: String? = null,
    val durationSeconds: Double? = null,
    val status: String? = null,
    val segmentCount: Int = 0,
    val lines: List<Line>? = null,
) {
    data class Line(
        val start: Double = 0.0,
        val speaker: String? = null,
        val text: String? = null,
    )
}
