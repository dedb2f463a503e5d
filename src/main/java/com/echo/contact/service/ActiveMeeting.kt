package com.echo.contact.service

/** State for an in-progress meeting recording. */
data class ActiveMeeting(
    val recording: Boolean,
    val meetingId: Int = 0,
    val source: String = "",
    val note: String = "",
    val clientId: String = "",
    val segmentSeqs: List<Int> = emptyList(),
)
