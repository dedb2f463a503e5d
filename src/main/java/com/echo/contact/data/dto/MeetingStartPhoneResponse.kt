/*
 * Holds a Gson-decoded reply to starting a meeting, whose meeting number may come as meetingId or
 * id.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingStartPhoneResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val code: String? = null,
    val detail: String? = null,
    @SerializedName("meetingId") val meetingId: Int? = null,
    val duplicate: Boolean = false,
    val id: Int? = null
) {
    /**
     * Uses meetingId, then id, then 0, so a reply with only id 7 yields 7.
     */
    val effectiveMeetingId: Int get() = meetingId ?: id ?: 0
}
