/*
 * Display model for one segment row. All text properties are computed on each read from the timing
 * fields and the pending flag, and rows without timing show placeholder text instead of formatted
 * times.
 */
package com.echo.contact.lite

/**
 * 音轨分段行展示用的行模型。
 *
 * [hasTiming] 区分"有时间轴"的行和"时间未知"的占位行。
 */
data class LiteSegmentRow(
    val index: Int,
    val start: Double,
    val end: Double,
    val duration: Double,
    /** true=待补传，false=已上传 */
    val pending: Boolean,
    /** true=有时间轴，false=占位 */
    val hasTiming: Boolean = true,
) {
    /** 时间区间摘要，如 "00:00–00:35"；无时间轴时展示"时间未知" */
    val rangeText: String
        get() = if (!hasTiming) {
            "时间未知"
        } else {
            "${LiteFormat.durationText(start)}–${LiteFormat.durationText(end)}"
        }

    /**
     * Timing is checked before formatting because placeholder rows carry zeroed timing fields.
     */
    val durationText: String
        get() = if (!hasTiming) "未知" else LiteFormat.durationText(duration)

    /** 状态标签文案 */
    val uploadLabel: String
        get() = if (pending) "待补传" else "已上传"
}
