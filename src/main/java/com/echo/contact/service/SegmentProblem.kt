/*
 * Describes one damaged segment; note joins its sequence, file name, formatted size and reason.
 */
package com.echo.contact.service

/** 一个损坏的分段 */
data class SegmentProblem(
    val seq: Int,
    val fileName: String,
    val bytes: Long,
    val reason: String,
) {
    val note: String get() = "第 $seq 段坏了（$fileName，${segmentBytesText(bytes)}）：$reason"
}
