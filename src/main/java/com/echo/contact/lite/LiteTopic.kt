/*
 * Holds one semantic topic segment read by Gson and formats its time range.
 */
package com.echo.contact.lite

import com.google.gson.annotations.SerializedName

/**
 * 语义分割的主题分段。
 */
data class LiteTopic(
    @SerializedName("") val title: String = "",
    @SerializedName("") val start: String = "",
    @SerializedName("") val end: String = "",
    @SerializedName("") val summary: String = ""
) {
    /** 时间范围文案："[start - end]"；空端点省略。 */
    fun rangeText(): String {
        // Endpoints are trimmed first, so a whitespace-only start or end counts as missing; start
        // "01:00" with a blank end gives "[01:00 -]".
        val s = start.trim()
        val e = end.trim()
        return when {
            s.isNotEmpty() && e.isNotEmpty() -> "[$s - $e]"
            s.isNotEmpty() -> "[$s -]"
            e.isNotEmpty() -> "[- $e]"
            else -> ""
        }
    }
}
