/*
 * Pure reducers for per-row playback. Each function takes the current LitePlaybackState and a row
 * index and returns the next state, or an action for onRowTap. Events for a row that is no longer
 * current leave the state unchanged, so stale player callbacks are harmless. Row and bar text are
 * derived from the same state.
 */
package com.echo.contact.lite

/**
 * Holds no fields. Callers store the returned state and pass it to the next call.
 */
object LitePlayback {
    /** 点击某一行：是当前段且未失败 → [LitePlaybackAction.Stop]，否则播放该段。 */
    fun onRowTap(state: LitePlaybackState, index: Int): LitePlaybackAction =
        if (state.isCurrent(index) && state.status != LitePlaybackStatus.ERROR) LitePlaybackAction.Stop else LitePlaybackAction.Play(index)

    /** 该段进入加载状态。 */
    fun loading(index: Int): LitePlaybackState = LitePlaybackState(index, LitePlaybackStatus.LOADING)

    /** 音频开始播放；该段已不是当前段或状态已空闲时忽略。 */
    fun playing(state: LitePlaybackState, index: Int): LitePlaybackState =
        state.takeIf { it.index == index && it.status != LitePlaybackStatus.IDLE }
            ?.copy(status = LitePlaybackStatus.PLAYING) ?: state

    /** 暂停当前段；条件同 [playing]。 */
    fun paused(state: LitePlaybackState, index: Int): LitePlaybackState =
        state.takeIf { it.index == index && it.status != LitePlaybackStatus.IDLE }
            ?.copy(status = LitePlaybackStatus.PAUSED) ?: state

    /** 标记该段失败；不是当前段则不变。 */
    fun failed(state: LitePlaybackState, index: Int): LitePlaybackState =
        if (state.index != index) state else LitePlaybackState(index, LitePlaybackStatus.ERROR)

    /** 自然播完：是当前段则回到空闲，否则不变。 */
    fun completed(state: LitePlaybackState, index: Int): LitePlaybackState =
        if (state.index == index) LitePlaybackState() else state

    /** 显式停止，回到空闲。 */
    fun stopped(): LitePlaybackState = LitePlaybackState()

    /** 行状态文案；不是当前段时为 null。 */
    fun rowStatus(state: LitePlaybackState, index: Int): String? {
        // Only the current row gets text. Every other row returns null, so the caller can hide its
        // status.
        if (!state.isCurrent(index)) return null
        return when (state.status) {
            LitePlaybackStatus.LOADING -> "正在准备…"
            LitePlaybackStatus.PLAYING -> "播放中"
            LitePlaybackStatus.PAUSED -> "已暂停"
            LitePlaybackStatus.ERROR -> "失败 · 点这一行重试"
            // Even the current row returns null when idle.
            LitePlaybackStatus.IDLE -> null
        }
    }

    /** 是否显示播放条。 */
    fun showBar(state: LitePlaybackState): Boolean = state.active

    /** 播放条文案。 */
    fun activeLabel(state: LitePlaybackState): String =
        when (state.status) {
            // The raw index is inserted with no offset, so the number shown is the caller's index
            // as given.
            LitePlaybackStatus.LOADING -> "第 ${state.index} 段 · 正在准备…"
            LitePlaybackStatus.PLAYING -> "第 ${state.index} 段 · 播放中"
            LitePlaybackStatus.PAUSED -> "第 ${state.index} 段 · 已暂停"
            LitePlaybackStatus.ERROR -> "第 ${state.index} 段 · 播放失败"
            // Idle gives an empty string rather than null, unlike rowStatus.
            LitePlaybackStatus.IDLE -> ""
        }
}
