/*
 * Immutable UI state for one meeting sync row. busy is derived from the action rather than stored,
 * so it always reflects whether the action is SYNCING.
 */
package com.echo.contact.ui

import com.echo.contact.service.SyncFailureDetail

data class MeetingSyncEntry(
    val visible: Boolean,
    val pendingSegments: Int,
    val drafts: Int,
    val title: String,
    val progress: String,
    val note: String,
    val earliestLabel: String,
    val action: MeetingSyncAction,
    val actionLabel: String,
    val failed: Boolean,
    val waitingMeetingEnd: Boolean,
    /** 非空时为该同步条目的失败详情。 */
    val failure: SyncFailureDetail? = null,
    /** note 是否可展开。 */
    val noteExpandable: Boolean = false,
) {
    val busy: Boolean get() = action == MeetingSyncAction.SYNCING
}

/** What the sync block's button does: nothing to show, start a sync, or a sync already running. */
enum class MeetingSyncAction { NONE, SYNC_NOW, SYNCING }
