package com.echo.contact.lite

/** 还在手机里、电脑没收下的一段：序号、会议内起点与时长（秒）。 */
data class LiteLocalSegment(val index: Int, val start: Double, val duration: Double)
