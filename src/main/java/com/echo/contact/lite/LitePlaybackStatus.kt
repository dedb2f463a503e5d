/*
 * Lifecycle of playing one segment: idle, loading, playing, paused or error.
 */
package com.echo.contact.lite

/**
 * 单段分段播放的状态机。
 */
enum class LitePlaybackStatus {
    IDLE,     // 未开始
    LOADING,  // 加载中
    PLAYING,  // 正在播放
    PAUSED,   // 暂停中
    ERROR,    // 失败
}
