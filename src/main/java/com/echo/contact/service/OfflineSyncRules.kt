/*
 * Holds the timing rules for offline catch-up: a retry delay that doubles up to a cap, with a
 * limit on automatic attempts; the backoff state that moves on after each round; how long
 * confirmed meeting audio stays on the phone; and one process-wide gate that runs a single sync
 * round at a time while later rounds queue. AutoSyncBackoff.after calls BackoffPolicy.delayMs to
 * schedule the next try.
 */
package com.echo.contact.service

import java.time.LocalDateTime
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 自动补传失败后的退避：第 1 次等 15 秒，之后每次翻倍，最多等 15 分钟；连败 [MAX_ATTEMPTS] 次后
 * 不再自动重试（手动同步不受限）。
 */
object BackoffPolicy {
    const val BASE_DELAY_MS = 15_000L
    const val MAX_DELAY_MS = 15 * 60_000L
    const val MAX_ATTEMPTS = 8

    /**
     * attempts is the count of consecutive failures so far, so values 0 through 7 allow another
     * automatic round.
     */
    fun shouldAutoRetry(attempts: Int): Boolean = attempts < MAX_ATTEMPTS

    /** 第 [attempt] 次（从 1 起）失败后要等多久。 */
    fun delayMs(attempt: Int): Long =
        (BASE_DELAY_MS shl (attempt.coerceIn(1, 16) - 1)).coerceAtMost(MAX_DELAY_MS)
}

/** 自动补传的退避状态：连败次数、下一次最早何时、上一轮是不是连不上。 */
data class AutoSyncBackoff(
    val attempts: Int = 0,
    val nextAtMs: Long? = null,
    val wasUnreachable: Boolean = false,
) {
    /** 一轮结束后的新状态：成功（或没活）清零，失败则次数加一并按 [BackoffPolicy] 排下一次。 */
    fun after(phase: OfflinePhase, nowMs: Long): AutoSyncBackoff = when (phase) {
        // These phases count as success or as nothing to do, so the failure count resets to zero.
        OfflinePhase.IDLE, OfflinePhase.DONE, OfflinePhase.RECORDING_LOCAL, OfflinePhase.UPLOADING -> AutoSyncBackoff()
        else -> (attempts + 1).let {
            // For example, attempts 2 becomes 3, so the next try is 60 s after now (15 s shifted
            // left twice).
            AutoSyncBackoff(it, nowMs + BackoffPolicy.delayMs(it), phase == OfflinePhase.UNREACHABLE)
        }
    }
}

/** 传完（服务端确认收尾）的会议音频在手机上留几天。 */
object OfflineMeetingRetention {
    /**
     * For example, 5 is 2 away from both 3 and 7; minByOrNull keeps the first match in this
     * ascending array, so 5 maps to 3.
     */
    val DAY_CHOICES = intArrayOf(1, 3, 7, 14, 30)

    /** 就近取一档，离两档一样近时取小的。 */
    fun normalizeDays(raw: Int): Int = DAY_CHOICES.minByOrNull { kotlin.math.abs(it - raw) } ?: 7

    fun retentionNote(days: Int): String = "电脑确认收下后再留 ${normalizeDays(days)} 天，到期自动清掉"

    /** 只有服务端确认收尾（[MeetingDraft.uploaded]）满 [days] 天的草稿才到期；没确认的永远不清。 */
    fun isExpired(draft: MeetingDraft, days: Int, now: LocalDateTime = LocalDateTime.now()): Boolean {
        if (!draft.uploaded || draft.uploadedAt.isBlank()) return false
        // A timestamp that cannot be parsed means not expired, rather than an exception.
        val at = runCatching { LocalDateTime.parse(draft.uploadedAt, MeetingDraftStore.ISO) }.getOrNull() ?: return false
        // Expiry is inclusive: a draft exactly the given number of days after uploadedAt counts as
        // expired.
        return !at.plusDays(normalizeDays(days).toLong()).isAfter(now)
    }
}

/** 一轮补传经过 [syncGate] 的结果。 */
enum class RetryOutcome {
    RAN,
    /** 限时内没跑完（或没等到上一轮结束）：剩下的留着下次传。 */
    TIMED_OUT,
}

/** 全进程唯一的补传闸。 */
val syncGate = SyncGate()

/** 同一时刻只跑一轮补传：后来的排队等前一轮结束；[run] 的限时（毫秒，0 = 不限）包括排队。 */
class SyncGate {
    private val mutex = Mutex()

    // True while any round holds the lock, whether it is running or just acquired.
    val running: Boolean get() = mutex.isLocked

    suspend fun run(timeoutMs: Long, block: suspend () -> Unit): RetryOutcome {
        // With no limit, the caller suspends until the lock frees and the block finishes.
        if (timeoutMs <= 0L) {
            mutex.withLock { block() }
            return RetryOutcome.RAN
        }
        // The timeout covers both the wait for the lock and the block itself, and on timeout
        // withTimeoutOrNull cancels whichever is under way.
        return withTimeoutOrNull(timeoutMs) { mutex.withLock { block() }; RetryOutcome.RAN } ?: RetryOutcome.TIMED_OUT
    }
}
