/*
 * Decides from the current permission and recording state which permission to request next before
 * recording, and when start or stop waits should end. The caller passes elapsed time; nothing here
 * keeps state.
 */
package com.echo.contact.lite

/**
 * 首页"开始记录"的权限编排：通知 → 麦克风 → 开录。纯逻辑，
 * 这里只回答"下一步该请求哪个"以及超时判定。
 */
object LiteStartFlow {

    enum class Step { AskNotification, AskRecord, Start }

    /** 按顺序判缺什么：通知 → 麦克风 → 可以开录。 */
    fun next(needsNotification: Boolean, hasRecord: Boolean): Step = when {
        needsNotification -> Step.AskNotification
        !hasRecord -> Step.AskRecord
        else -> Step.Start
    }

    /** 是否该报"开录超时"：已等满 [timeoutMs] 仍未 active 且之前也从没 active。 */
    const val START_TIMEOUT_MS = 8_000L

    /**
     * sawActive keeps a session that was active briefly and then stopped from being reported as a
     * start timeout.
     */
    fun shouldShowStartTimeout(
        active: Boolean,
        sawActive: Boolean,
        elapsedMs: Long,
        timeoutMs: Long = START_TIMEOUT_MS
    ): Boolean = !active && !sawActive && elapsedMs >= timeoutMs

    /**
     * 是否该结束"停止中"状态：
     * 已不 active / 有错 / 超时兜底。
     */
    const val STOP_TIMEOUT_MS = 10_000L

    fun shouldResetStopping(
        active: Boolean,
        error: String,
        elapsedMs: Long,
        timeoutMs: Long = STOP_TIMEOUT_MS
    ): Boolean = !active || error.isNotBlank() || elapsedMs >= timeoutMs
}
