/*
 * Body of POST api/meeting/pauses: the pause intervals of the meeting recorded under clientId, in
 * seconds from the meeting start.
 */
package com.echo.contact.data.dto

data class MeetingPausesRequest(
    val clientId: String,
    val pauses: List<PauseDto>,
) {
    data class PauseDto(
        val from: Double,
        val to: Double,
    )
}
