/*
 * Tracks the targeted segment index and its playback status, from which current-segment checks are
 * derived.
 */
package com.echo.contact.lite

/**
 * 分段播放状态：索引 + 状态枚举 + 派生 [active]。
 */
data class LitePlaybackState(
    val index: Int = 0,
    val status: LitePlaybackStatus = LitePlaybackStatus.IDLE,
) {
    /** 是否有"当前段"（索引 > 0 且状态不是 IDLE） */
    val active: Boolean
        get() = index > 0 && status != LitePlaybackStatus.IDLE

    /**
     * Matches any index, including 0, unless the status is IDLE.
     */
    fun isCurrent(seg: Int): Boolean = index == seg && status != LitePlaybackStatus.IDLE
}
