/*
 * Holds a Gson-decoded reply about a meeting's segments, whose count may come under any of several
 * keys.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingSegmentResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val code: String? = null,
    val detail: String? = null,
    @SerializedName("meetingId") val meetingId: Int? = null,
    @SerializedName("segmentCount") val segmentCount: Int? = null,
    @SerializedName("seqCount") val seqCount: Int? = null,
    val segments: List<Any>? = null,
    @SerializedName("segmentIndex") val segmentIndex: Int? = null,
    val duplicate: Boolean = false
) {
    /**
     * Takes segmentCount first, then seqCount, then the list length, so seqCount 4 with no
     * segmentCount gives 4, and all three absent gives null.
     */
    val effectiveCount: Int? get() = segmentCount ?: seqCount ?: segments?.size
    /**
     * A missing meetingId reads as 0.
     */
    val effectiveMeetingId: Int get() = meetingId ?: 0
}
