/*
 * Pure functions that turn HTTP results, server messages, retry counters and segment sequence
 * numbers into decisions and status text for offline meeting sync. A failure goes through
 * failureOf to get a SyncFailure. failureRetryable then decides whether it is retried, and
 * phaseForFailure decides which OfflinePhase is shown. shouldRetryNow and
 * attemptsAfterReachableChange gate automatic retries through BackoffPolicy. segmentsToUpload and
 * acknowledgedAfterUpload track which sequence numbers still need sending, reconcile compares them
 * with the server's count, and offlineStatusLine renders an OfflineSyncState. Nothing is stored
 * here, so callers keep and pass in all state.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat

/**
 * 纯逻辑（不依赖 Android）：可达性归类/失败映射/兼容判定/退避去重/对账/聚合/文案。
 */

// ── 可达性归类 ──
/** 只有 2xx 算“连得上”；4xx/5xx 和 null 都算连不上。 */
fun reachabilityOf(code: Int?): Reachability =
    if (code != null && code in 200..299) Reachability.REACHABLE else Reachability.UNREACHABLE

/** 只认 2xx；4xx 不是“连得上”。 */
fun isReachable(code: Int?): Boolean = reachabilityOf(code) == Reachability.REACHABLE

// ── 工作忙闪灯（纯对比） ──
/** ECHO 在录 && 本机不在录 → 工作忙；否则 false。 */
fun echoBusyElsewhere(echoRecording: Boolean, localRecording: Boolean): Boolean =
    echoRecording && !localRecording

// ── 失败分类：结构化码 > 兜底旧文案 > HTTP 状态码 ──
/**
 * 认领等 HTTP 失败归进 SyncFailure。
 * machineCode 认得 → 只按它分；认不得（如旧版服务端没给）→ 按 detail 里的旧文案兜底；
 * 文案也对不上 → 按 HTTP 状态码分。
 */
fun failureOf(code: Int?, machineCode: String = "", detail: String = ""): SyncFailure =
    when (machineCode.trim().lowercase()) {
        "server_busy", "busy", "relay_rate_limited" -> SyncFailure.SERVER_BUSY
        "wrong_client" -> SyncFailure.WAITING_MEETING_END
        "not_recording", "now_recording_missing", "meeting_finished", "pc_mic" -> SyncFailure.NEEDS_RESTART
        "not_audio", "empty_segment" -> SyncFailure.SEGMENT_BROKEN
        "missing_client_id", "relay_too_large" -> SyncFailure.REJECTED
        "unauthorized", "forbidden", "relay_unauthorized", "relay_forbidden_path" -> SyncFailure.AUTH
        "create_failed" -> SyncFailure.SERVER_ERROR
        else -> when {
            // 没有可认的 machineCode：先用文案分，文案对不上再看状态码。
            detail.contains("不是 clientId") -> SyncFailure.WAITING_MEETING_END
            // The when branches are tried top to bottom and the first match wins. A detail that
            // contains both a restart phrase and a busy phrase is therefore classified
            // NEEDS_RESTART.
            detail.contains("现在没有在录音") || detail.contains("用的是电脑的麦克风") ||
                detail.contains("已经收尾") -> SyncFailure.NEEDS_RESTART
            detail.contains("空的音频段") || detail.contains("不是音频") -> SyncFailure.SEGMENT_BROKEN
            // The busy check is the broadest text match, since a single character is enough. It
            // sits last among the text checks so the more specific phrases above take precedence.
            detail.contains("正在录") || detail.contains("忙") || detail.contains("转写中") ||
                detail.contains("已在进行中") -> SyncFailure.SERVER_BUSY
            else -> when (code) {
                // A null code means no HTTP response was received at all.
                null -> SyncFailure.UNREACHABLE
                in 200..299 -> SyncFailure.UNREACHABLE  // 2xx 却走到这里：按连不上处理
                // 401 and 403 must come before the general 400..499 range, or they would fall into
                // REJECTED.
                401, 403 -> SyncFailure.AUTH
                // For example, failureOf(429) with blank machineCode and detail gives SERVER_BUSY.
                // That is retryable and maps to the WAITING_UPLOAD phase.
                409, 429 -> SyncFailure.SERVER_BUSY
                in 400..499 -> SyncFailure.REJECTED
                // 503 is checked before 500..599 so it counts as busy rather than a server error.
                503 -> SyncFailure.SERVER_BUSY
                in 500..599 -> SyncFailure.SERVER_ERROR
                else -> SyncFailure.UNREACHABLE
            }
        }
    }

/** 这类失败可自动重试（过段退避再试）；其余不自动重试。 */
fun failureRetryable(f: SyncFailure): Boolean = when (f) {
    // There is no else branch, so adding a SyncFailure value will not compile until both this
    // function and phaseForFailure handle it.
    SyncFailure.UNREACHABLE, SyncFailure.SERVER_BUSY,
    SyncFailure.WAITING_MEETING_END, SyncFailure.SERVER_ERROR -> true
    SyncFailure.REJECTED, SyncFailure.NEEDS_RESTART,
    SyncFailure.SEGMENT_BROKEN, SyncFailure.AUTH -> false
}

/** 失败 → 阶段。连不上/忙/服务端出错停“等上传”；让位停“等会议结束”；其余停“失败”。 */
fun phaseForFailure(f: SyncFailure): OfflinePhase = when (f) {
    SyncFailure.UNREACHABLE, SyncFailure.SERVER_BUSY, SyncFailure.SERVER_ERROR -> OfflinePhase.WAITING_UPLOAD
    // WAITING_MEETING_END is retryable like the busy cases but gets its own phase, so the user
    // sees that the upload is yielding rather than offline.
    SyncFailure.WAITING_MEETING_END -> OfflinePhase.WAITING_MEETING_END
    SyncFailure.REJECTED, SyncFailure.NEEDS_RESTART,
    SyncFailure.SEGMENT_BROKEN, SyncFailure.AUTH -> OfflinePhase.FAILED
}

/**
 * 服务端是不是根本没有这个接口（旧版 ECHO）。
 * 404/405/501 直接算；消息里出现“不支持的接口 / 没有这个接口 / Not Found / 未实现”等也算。
 */
fun looksEndpointMissing(message: String, code: Int? = null): Boolean {
    // The status code is checked first, so a matching code returns true even when the message is
    // blank.
    if (code == 404 || code == 405 || code == 501) return true
    val m = message.trim()
    // With a non-matching code, a blank or whitespace-only message never counts as a missing
    // endpoint.
    if (m.isEmpty()) return false
    return m.contains("不支持的接口") || m.contains("没有这个接口") ||
        m.contains("Not Found") || m.contains("not found") ||
        m.contains("未实现") || m.contains("not implemented")
}

/**
 * 停止请求的回复是不是在说“没有进行中的会议 / 没有在录音”（= 服务端实际已经停住）。
 * 只匹配“无可停 / 没有在录”语义。
 */
fun looksAlreadyStopped(message: String): Boolean {
    val m = message.trim()
    // Trimming first makes a whitespace-only reply count as not stopped.
    if (m.isEmpty()) return false
    return m.contains("没有进行中的会议") || m.contains("没有正在进行的会议") ||
        m.contains("当前没有会议") || m.contains("未在录音") || m.contains("没有在录音")
}

/**
 * 这是不是“客户 id 对不上”？——只按带 clientId 的句式和“正在录别的会 / 会停掉别人的会议”判，
 * 避免把别的报错误判成占用。
 */
fun looksClientIdMismatch(message: String): Boolean {
    val m = message.trim()
    if (m.isEmpty()) return false
    // Requiring "=" after clientId narrows the match to the mismatch sentence rather than any
    // mention of the id.
    return m.contains("不是 clientId=") || m.contains("正在录别的会") || m.contains("会停掉别人的会议")
}

// ── 自动重试退避 ──

/**
 * 自动重试判定：
 * - BackoffPolicy 不许再自动重试 → false
 * - wasUnreachable && reachable(本轮探测连得上) → true（从断网恢复，立即触发，无视 nextAtMs）
 * - 其余：nextAtMs == null → true；nowMs >= nextAtMs → true；否则 false
 */
fun shouldRetryNow(
    nowMs: Long,
    attempts: Int,
    nextAtMs: Long?,
    wasUnreachable: Boolean,
    reachable: Boolean,
): Boolean {
    // The BackoffPolicy cap is checked first, so even recovery from being offline does not retry
    // once attempts are exhausted.
    if (!BackoffPolicy.shouldAutoRetry(attempts)) return false
    // Recovery ignores nextAtMs. For example, a retry scheduled ten minutes out still fires now if
    // the last probe failed and this one succeeded.
    if (wasUnreachable && reachable) return true
    // A null nextAtMs means no wait is scheduled. When nowMs equals nextAtMs the retry is already
    // due.
    return nextAtMs == null || nowMs >= nextAtMs
}

/** 上一轮不可达这轮连得上 → 失败次数归零；否则保持不变。 */
fun attemptsAfterReachableChange(wasUnreachable: Boolean, reachable: Boolean, attempts: Int): Int =
    if (wasUnreachable && reachable) 0 else attempts

/** 自动重试第 [attempt] 次的延迟。 */
fun backoffDelayMs(attempt: Int): Long = BackoffPolicy.delayMs(attempt)

/** 应用打开（新会话）→ 退避清零。 */
fun backoffOnAppOpen(): AutoSyncBackoff = AutoSyncBackoff(0, null, false)

// ── 离线分段认领（不重叠：只传「大于已确认序号」的段） ──

/**
 * 从本地已存分段序号里挑出要传的：只传序号**大于已确认最大序号**的段，按序号升序。
 */
fun segmentsToUpload(sequences: List<Int>, acknowledged: Int): List<Int> =
    sequences.filter { it > acknowledged }.sorted()

/** 传完一段后：已确认序号取两者较大者。 */
fun acknowledgedAfterUpload(acknowledged: Int, seq: Int): Int = maxOf(acknowledged, seq)

// ── 对账 ──

/**
 * 本机分段序号 vs 服务端返回的段数 → 一致 / 差多少段。
 * 取 本机最大序号 vs 服务端计数 的相对大小 + 本机连续缺口（断序）。
 */
fun reconcile(localSeqs: List<Int>, server: Int?): ReconcileVerdict {
    // Non-positive sequence numbers are ignored before counting.
    val mine = localSeqs.filter { it > 0 }.sorted()
    // The local count is the highest sequence number, not the list size. This only equals the
    // segment count when numbering is contiguous.
    val localSegs = mine.maxOrNull() ?: 0
    if (localSegs == 0) {
        // In the verdict, -1 stands for a missing server count.
        return ReconcileVerdict.Mismatch(0, server ?: -1, "本地一段都没有，没什么可对账的")
    }
    // 服务端没回计数：无从对账
    if (server == null) {
        // Gaps are only checked once a server count exists.
        return ReconcileVerdict.Mismatch(localSegs, -1, "服务端没回段数，没法对账（本地到第 $localSegs 段）")
    }
    // 本机序号要「从第一段的序号连续到最大」，中间缺的就是丢了的段
    val gaps = (mine.first()..localSegs).filter { it !in mine }
    // Gaps are counted from the smallest local number, not from 1. So [1,2,3,5] reports gap 4 with
    // local 5, while [3,4,5] has no gap.
    if (gaps.isNotEmpty()) {
        return ReconcileVerdict.Mismatch(localSegs, server,
            "本地清单里缺了第 ${gaps.joinToString("、")} 段（清单可能被截断过）：缓存没删，别当已上传")
    }
    // A Match requires the server count to equal the highest local number exactly.
    if (server == localSegs) return ReconcileVerdict.Match(localSegs)
    // For example, server 3 with local 5 produces the "two short" note. Server 7 with local 5
    // produces the "two extra" note.
    val note = if (server < localSegs)
        "服务端只认下 $server 段，本地传到第 $localSegs 段（少 ${localSegs - server} 段，缓存**没删**，下次接着传）"
    else
        // 服务端段数 > 本机最大序号
        "服务端那边有 $server 段，本地只到第 $localSegs 段（多 ${server - localSegs} 段：可能同一段被存了两遍；缓存没删）"
    return ReconcileVerdict.Mismatch(localSegs, server, note)
}

// ── 聚合「会后待补传」：草稿 confirmed/segments 粗粒度，够看「几段/传上去没」 ──
fun draftProgress(draft: MeetingDraft): Pair<Int, Int> = draft.confirmedSegments to draft.segments.size

// ── 文案 ──

fun offlineStatusLine(st: OfflineSyncState): String = when (st.phase) {
    // IDLE yields an empty string, so callers can hide the status line.
    OfflinePhase.IDLE -> ""
    OfflinePhase.RECORDING_LOCAL -> buildString {
        // When totalSegments is still zero, the cached count falls back to pendingSegments.
        append("本机录音中 · 已缓存 ").append(if (st.totalSegments > 0) st.totalSegments else st.pendingSegments).append(" 段")
        if (st.confirmedSegments > 0) append("（已传 ").append(st.confirmedSegments).append(" 段）")
        if (st.pendingSegments > 0) append(" · ").append(st.pendingSegments).append(" 段还没传")
        if (st.note.isNotBlank()) append(" · ").append(st.note)
    }
    OfflinePhase.WAITING_MEETING_END ->
        "ECHO 正在录另一场 · 已缓存 ${st.pendingSegments} 段 · 等这场录完再传（不抢占）"
    OfflinePhase.UPLOADING -> buildString {
        // The manual flag only changes the prefix wording. The progress counts after it are the
        // same.
        append(if (st.manual) "正在同步…" else "正在自动补传…")
        append(" · 已传 ").append(st.confirmedSegments).append("/").append(st.totalSegments).append(" 段")
        if (st.note.isNotBlank()) append(" · ").append(st.note)
    }
    OfflinePhase.WAITING_UPLOAD -> buildString {
        append("录音已存在本机").append(" · 已缓存 ").append(st.pendingSegments).append(" 段")
        if (st.confirmedSegments > 0) append("（已传 ").append(st.confirmedSegments).append(" 段）")
        // A non-blank note replaces the default "waiting to upload" text instead of being
        // appended.
        append(" · ").append(if (st.note.isNotBlank()) st.note else "等联网上传")
    }
    OfflinePhase.DONE -> buildString {
        // stopped separates an upload confirmed as finished by the server from one that only
        // reconciled its segment count.
        if (st.stopped) append("录音已补传并开始转写（").append(st.totalSegments).append(" 段）")
        else append("录音已上传并核对一致（").append(st.totalSegments).append(" 段）· 还没收到服务端的收尾确认")
        // 保留说明为空时用默认说法
        append(" · 手机上的副本还留着，").append(
            st.retentionNote.ifBlank { "按保留策略到期后才会清" }
        )
        // The note comes after the retention sentence, so it always ends the line.
        if (st.note.isNotBlank()) append(" · ").append(st.note)
    }
    OfflinePhase.FAILED -> buildString {
        append("补传没成功 · 已缓存 ").append(st.pendingSegments).append(" 段")
        if (st.confirmedSegments > 0) append("（已传 ").append(st.confirmedSegments).append(" 段）")
        // FAILED comes only from failures that are not retried on their own, so the default asks for a manual retry.
        append(" · ").append(if (st.note.isNotBlank()) st.note else "不会自动重试，点「重试同步」再试")
    }
    OfflinePhase.UNREACHABLE -> buildString {
        append("ECHO 连不上 · 已缓存 ").append(st.pendingSegments).append(" 段")
        if (st.confirmedSegments > 0) append("（已传 ").append(st.confirmedSegments).append(" 段）")
        append(" · ").append(if (st.note.isNotBlank()) st.note else "等联网上传")
    }
}

/** 录段音频编码提示：非 FLAC 的段才返回一句说明，FLAC 段返回空串。 */
fun segmentFormatNote(seq: Int, format: SegmentFormat, reason: String, wavSegments: Int): String {
    // FLAC segments return an empty string, so callers can treat a blank result as nothing to
    // show.
    if (format == SegmentFormat.FLAC) return ""
    val why = reason.ifBlank { "FLAC 编码器不可用" }
    return buildString {
        append("第 ").append(seq).append(" 段用 WAV（").append(why).append("）")
        // The session-wide WAV count is only added when more than one segment used WAV. For
        // example, seq 4, WAV, blank reason and wavSegments 2 gives the default reason plus "2
        // segments use WAV".
        if (wavSegments > 1) append(" · 本场已有 ").append(wavSegments).append(" 段用 WAV")
    }
}
