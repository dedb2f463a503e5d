package com.echo.contact.lite

/** JSON 里 segments 字段的容器 */
data class LiteSegmentsPayload(val segments: List<LiteMeetingSegment>? = null)
