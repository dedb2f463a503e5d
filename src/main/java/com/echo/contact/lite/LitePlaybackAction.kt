/*
 * Commands from the segment playback bar: play one index, or stop.
 */
package com.echo.contact.lite

/**
 * 分段播放条的交互：播放指定段或停止。
 */
sealed interface LitePlaybackAction {
    data class Play(val index: Int) : LitePlaybackAction
    data object Stop : LitePlaybackAction
}
