/*
 * Turns detail JSON text into a MeetingDetail using a fresh Gson instance on each call.
 */
package com.echo.contact.lite

import com.echo.contact.data.dto.MeetingDetail
import com.google.gson.Gson

/** 解析会议详情 JSON（容错：null 或解析失败返回 null）。 */
suspend fun parseMeetingDetail(raw: String): MeetingDetail? {
    // runCatching turns any Gson exception into null, so malformed JSON never reaches the caller.
    return runCatching { Gson().fromJson(raw, MeetingDetail::class.java) }.getOrNull()
}
