package com.echo.contact.lite

/** 电脑端详情 JSON 里的一段：序号与起止、时长（秒）。 */
data class LiteMeetingSegment(
    val index: Int = 0,
    val start: Double = 0.0,
    val end: Double = 0.0,
    val duration: Double = 0.0,
)
