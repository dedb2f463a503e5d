/*
 * Returns a meeting's local pending segments by matching a stored recording draft to the server
 * meeting id.
 */
package com.echo.contact.lite

import com.echo.contact.service.MeetingMicService

/** 查找本机对应该会议的录音草稿，取其本地待转写段（出错返回空列表）。 */
suspend fun LiteViewModel.findLocalPending(id: Int): List<LiteLocalSegment> {
    // Any exception from opening the store, listing drafts or extracting segments gives an empty
    // list.
    return runCatching {
        val store = MeetingMicService.storeOf(getApplication())
        // When no draft matches, draft is null and localPendingOf receives that null.
        val draft = store.list().firstOrNull { it.serverMeetingId == id }
        LiteSegments.localPendingOf(draft)
    }.getOrDefault(emptyList())
}
