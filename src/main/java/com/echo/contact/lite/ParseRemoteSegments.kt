/*
 * Hands the detail JSON straight to LiteSegments.fromJson, which builds the remote segment list.
 */
package com.echo.contact.lite

/** 从详情 JSON 解析远端分段。 */
suspend fun parseRemoteSegments(raw: String): List<LiteMeetingSegment> {
    return LiteSegments.fromJson(raw)
}
