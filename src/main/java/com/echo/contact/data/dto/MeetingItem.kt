/*
 * One row of the meetings list (GET api/meetings), Gson-decoded; missing fields read as null or 0.
 */
package com.echo.contact.data.dto

data class MeetingItem(
    val id: Int = 0,
    val title: String? = null,
    val name: String? = null,
    val status: String? = null,
    /** ISO local date-time, e.g. 2025-03-01T09:30:00. */
    val startedAt: String? = null,
    val durationSeconds: Double? = null,
)
