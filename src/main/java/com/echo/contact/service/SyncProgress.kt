package com.echo.contact.service

/** 补传进度：共几场、几段，已确认几段、还剩几段，正在传哪一段（多大）。 */
data class SyncProgress(
    val meetings: Int = 0,
    val segmentsTotal: Int = 0,
    val segmentsDone: Int = 0,
    val segmentsLeft: Int = 0,
    val currentSeq: Int = 0,
    val currentBytes: Long = 0L,
    val currentSegmentIndex: Int = 0,
)
