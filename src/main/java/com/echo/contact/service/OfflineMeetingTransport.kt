/*
 * Implements the offline queue's network side on top of EchoApi: it probes health, reads the
 * current meeting status, starts a meeting, uploads numbered segments, reconciles segment counts,
 * stops the meeting and reports pause intervals. Every call turns its Retrofit reply into an
 * outcome by the same ladder: non-2xx, then an empty body, then a body with ok false, and
 * otherwise success. A thrown exception becomes a failed outcome instead of propagating. Each
 * failure carries a SyncFailure kind, a user-facing Chinese message, a retryable flag and a
 * SyncFailureDetail stamped by nowStamp. Status JSON is read by lenient helpers that accept
 * alternate key spellings and fall back to empty, zero or false.
 */
package com.echo.contact.service

import com.echo.contact.data.EchoApi
import com.echo.contact.data.dto.MeetingPausesRequest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDateTime
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * 会后离线队列的网络传输器：用 [EchoApi] 实现 [OfflineTransport]，把各接口的返包归成 [SyncFailure]、失败文案和病历。
 */
class OfflineMeetingTransport(
    private val api: EchoApi,
    /** 分段上传用的端点；默认回落 [api]。 */
    private val uploadApi: EchoApi = api,
) : OfflineTransport {

    // ── 连通性与忙闲 ───────────────────────────────────────────────────────
    override suspend fun reachable(): ProbeResult = try {
        // The probe reports only the HTTP code and a short reason. The reason stays empty on any
        // 2xx.
        val r = api.health()
        ProbeResult(r.code(), if (r.isSuccessful) "" else shortReason(r.code()))
    } catch (e: Exception) {
        // A thrown call has no HTTP code. The reason is the exception's simple class name plus ":
        // message" when there is a message, for example "SocketTimeoutException: timeout".
        ProbeResult(null, "${e.javaClass.simpleName}${e.message?.let { ": $it" } ?: ""}")
    }

    /**
     * Returns null when it cannot read the status at all: a non-2xx reply, a blank body or any
     * exception. A malformed body still yields an ActiveMeeting with default fields, because
     * jsonOf falls back to an empty object.
     */
    override suspend fun activeMeeting(): ActiveMeeting? = try {
        val r = api.meetingStatusJson()
        // The body is read as raw text rather than a typed DTO, so the helpers can accept both
        // camelCase and snake_case keys.
        val raw = if (r.isSuccessful) r.body()?.string() else null
        if (raw.isNullOrBlank()) null else {
            val o = jsonOf(raw)
            ActiveMeeting(
                recording = bool(o, "active"),
                meetingId = int(o, "meetingId", "meeting_id"),
                source = str(o, "source"),
                note = str(o, "folder"),
                clientId = str(o, "clientId", "client_id"),
                segmentSeqs = seqs(o, "segmentSeqs", "segments"),
            )
        }
    } catch (_: Exception) {
        null
    }

    // ── 开始 ──────────────────────────────────────────────────────────────
    override suspend fun startMeeting(req: StartRequest): StartOutcome = try {
        // The same req.clientId is later passed to uploadSegment, segmentCount and stopMeeting, so
        // it ties the whole offline meeting together on the server.
        val r = api.meetingStartPhoneWithId(req.source, req.clientId, req.startedAt, req.endedAt)
        val b = r.body()
        when {
            !r.isSuccessful -> {
                val e = serverErrorOf(r)
                // The kind comes from the HTTP code plus the error body's code and detail. The
                // retryable flag is then derived from the kind alone, not from the HTTP code.
                val f = failureOf(r.code(), e.code, e.detail)
                StartOutcome.Failed(
                    "服务端没收下这场会的开始：${serverErrorText(r.code(), e, f)}",
                    failureRetryable(f), f, detailOf(f, SyncStage.START, httpCode = r.code(), err = e, clientId = req.clientId),
                )
            }
            // A 2xx reply with no body gives no meeting id to hand back, so it becomes a retryable
            // SERVER_ERROR.
            b == null ->
                StartOutcome.Failed(
                    "服务端回了空响应（读不到会议 id）", true, SyncFailure.SERVER_ERROR,
                    SyncFailureDetail(SyncFailure.SERVER_ERROR, SyncStage.START, clientId = req.clientId, capturedAt = nowStamp()),
                )
            !b.ok -> {
                // The message is preferred over the detail. When both are blank a fixed fallback
                // is used, so businessFailure never gets an empty string. The detail record stores
                // only the server's own words, without the fallback.
                val msg = b.message.orEmpty().ifBlank { b.detail.orEmpty() }.ifBlank { "服务端说没开始" }
                // Example: code "wrong_client" is classified by failureOf. A blank code with a
                // message containing "忙" becomes SERVER_BUSY through the keyword rules.
                val f = businessFailure(b.code.orEmpty(), msg)
                StartOutcome.Failed(
                    "服务端没开始这场会：${businessFailureText(b.code.orEmpty(), msg, f)}",
                    failureRetryable(f), f,
                    SyncFailureDetail(f, SyncStage.START, httpCode = 200, code = b.code.orEmpty(), detail = b.message.orEmpty().ifBlank { b.detail.orEmpty() }, clientId = req.clientId, capturedAt = nowStamp()),
                )
            }
            else -> StartOutcome.Ok(b.effectiveMeetingId)
        }
    } catch (e: Exception) {
        // Every exception, including timeouts, becomes a retryable UNREACHABLE here.
        StartOutcome.Failed(
            "联系不上 ECHO：${e.message}", true, SyncFailure.UNREACHABLE,
            SyncFailureDetail(SyncFailure.UNREACHABLE, SyncStage.START, capturedAt = nowStamp()),
        )
    }

    // ── 分段上传 ──────────────────────────────────────────────────────────
    override suspend fun uploadSegment(req: UploadRequest): SegmentOutcome = try {
        // The format's content type sets the media type of the uploaded body.
        val mediaType = req.format.contentType.toMediaType()
        // A file on disk is streamed when req.file is set. Otherwise the in-memory wav bytes are
        // sent.
        val body = req.file?.asRequestBody(mediaType) ?: req.wav.toRequestBody(mediaType)
        // 分段上传走 [uploadApi]
        val r = uploadApi.meetingSegmentWithId(req.clientId, req.seq, req.startedAt, req.source, body)
        val b = r.body()
        when {
            !r.isSuccessful -> {
                val e = serverErrorOf(r)
                val f = failureOf(r.code(), e.code, e.detail)
                SegmentOutcome.Failed(
                    f, "第 ${req.seq} 段没被收下：${serverErrorText(r.code(), e, f)}", failureRetryable(f),
                    detailOf(f, SyncStage.SEGMENT, seq = req.seq, httpCode = r.code(), err = e, clientId = req.clientId,
                        bytes = req.byteSize().toLong(), fileName = segmentFileName(req)),
                )
            }
            // An empty 2xx body cannot confirm the segment was stored, so it is reported as a
            // retryable SERVER_ERROR.
            b == null ->
                SegmentOutcome.Failed(
                    SyncFailure.SERVER_ERROR, "第 ${req.seq} 段的回包是空的", true,
                    SyncFailureDetail(SyncFailure.SERVER_ERROR, SyncStage.SEGMENT, seq = req.seq, clientId = req.clientId, bytes = req.byteSize().toLong(), fileName = segmentFileName(req), capturedAt = nowStamp()),
                )
            !b.ok -> {
                // Unlike startMeeting, the detail record here keeps msg including the fallback
                // text.
                val msg = b.message.orEmpty().ifBlank { b.detail.orEmpty() }.ifBlank { "服务端没说是为什么" }
                val f = businessFailure(b.code.orEmpty(), msg)
                SegmentOutcome.Failed(
                    f, "第 ${req.seq} 段没被收下：${businessFailureText(b.code.orEmpty(), msg, f)}", failureRetryable(f),
                    SyncFailureDetail(f, SyncStage.SEGMENT, seq = req.seq, httpCode = 200, code = b.code.orEmpty(), detail = msg, clientId = req.clientId, bytes = req.byteSize().toLong(), fileName = segmentFileName(req), capturedAt = nowStamp()),
                )
            }
            else -> SegmentOutcome.Ok(b.effectiveMeetingId, b.effectiveCount, duplicate = b.duplicate)
        }
    } catch (e: Exception) {
        // 上传超时判服务端正忙，其余判连不上
        val busy = isUploadTimeout(e)
        // The single busy flag picks the kind both for the outcome and for its detail, so the two
        // always agree. Exceptions are always retryable.
        SegmentOutcome.Failed(
            if (busy) SyncFailure.SERVER_BUSY else SyncFailure.UNREACHABLE,
            uploadFailureNote(req.seq, req.byteSize(), e),
            true,
            SyncFailureDetail(if (busy) SyncFailure.SERVER_BUSY else SyncFailure.UNREACHABLE, SyncStage.SEGMENT, seq = req.seq, clientId = req.clientId, bytes = req.byteSize().toLong(), fileName = segmentFileName(req), capturedAt = nowStamp()),
        )
    }

    /**
     * Reconciliation depends on the one status endpoint. It only works while the server's current
     * meeting is the one being checked.
     */
    override suspend fun segmentCount(clientId: String, meetingId: Int): CountOutcome = try {
        // 状态接口只回当前这场会：先核对是不是要对账的这一场，对不上就读不到段数
        val r = api.meetingStatusJson()
        val raw = if (r.isSuccessful) r.body()?.string() else null
        if (raw.isNullOrBlank()) {
            // A non-2xx reply or a blank status body is treated as unreachable rather than as zero
            // segments.
            CountOutcome.Failed(SyncFailure.UNREACHABLE, "读不到 ECHO 的会议状态，没法对账")
        } else {
            val o = jsonOf(raw)
            if (matches(o, clientId, meetingId)) {
                // The first present key of a usable type wins.
                // {"segments":[1,2,3],"segmentCount":9} gives 3. With only "segmentCount":5
                // present, the result is 5.
                CountOutcome.Ok(countOrArray(o, "segments", "segmentCount", "segment_count"))
            } else {
                // The status describes some other meeting, so it is reported as SERVER_BUSY and a
                // later retry may succeed.
                CountOutcome.Failed(SyncFailure.SERVER_BUSY, "ECHO 正在录另一场（或认不出这一场），读不到这一场的段数：服务端需要能按 clientId 回报段数")
            }
        }
    } catch (e: Exception) {
        CountOutcome.Failed(SyncFailure.UNREACHABLE, "读 ECHO 的会议状态出错：${e.message}")
    }

    /**
     * A clientId reported by the server decides the match alone. Status clientId "a" never matches
     * a request for "b", even when the meeting ids are equal.
     */
    private fun matches(o: JsonObject, clientId: String, meetingId: Int): Boolean {
        val cid = str(o, "clientId", "client_id")
        if (cid.isNotBlank()) return cid == clientId
        // Requires meetingId > 0 because int() returns 0 for a missing id. Without it, a caller's
        // 0 would match every status that lacks an id.
        return meetingId > 0 && int(o, "meetingId", "meeting_id") == meetingId
    }

    // ── 收尾 ──────────────────────────────────────────────────────────────
    override suspend fun stopMeeting(req: StopRequest): StopOutcome {
        // 失败文案点名是哪一场
        val who = req.clientId.ifBlank { if (req.meetingId > 0) "会议 ${req.meetingId}" else "这一场" }
        return try {
            // A blank or whitespace-only clientId is sent as null instead of an empty string.
            val r = api.meetingStop(req.clientId.trim().takeIf { it.isNotEmpty() })
            val b = r.body()
            when {
                // Every Failed outcome in this method passes true as its fourth argument.
                !r.isSuccessful -> {
                    val e = serverErrorOf(r)
                    val f = failureOf(r.code(), e.code, e.detail)
                    StopOutcome.Failed(
                        f, "$who：服务端没收下收尾——${serverErrorText(r.code(), e, f)}", failureRetryable(f), true,
                        detailOf(f, SyncStage.STOP, httpCode = r.code(), err = e, clientId = req.clientId),
                    )
                }
                b == null ->
                    StopOutcome.Failed(
                        SyncFailure.SERVER_ERROR, "$who：收尾的回包是空的", true, true,
                        SyncFailureDetail(SyncFailure.SERVER_ERROR, SyncStage.STOP, clientId = req.clientId, capturedAt = nowStamp()),
                    )
                // The first flag of Ok is false for an ordinary stop and true only for the
                // already-stopped case below.
                b.ok -> StopOutcome.Ok(false, b.message.orEmpty())
                else -> {
                    // The trimmed message is preferred. The trimmed detail is used when the
                    // message is blank, so the keyword checks below see whichever text exists.
                    val msg = b.message.orEmpty().trim().ifBlank { b.detail.orEmpty().trim() }
                    when {
                        // 已经停过 → 视同成功
                        looksAlreadyStopped(msg) -> StopOutcome.Ok(
                            true, msg.ifBlank { "之前已经停过这场会" },
                        )
                        // 电脑上正在录另一场：等那场结束再收尾
                        b.code == "wrong_client" -> StopOutcome.Failed(
                            SyncFailure.WAITING_MEETING_END,
                            "$who：服务端没收尾（电脑上正在录另一场）—— **还没有开始转写**，缓存留着，等它录完那场再收尾",
                            retryable = true,
                            alreadyUploadedHint = true,
                            detail = SyncFailureDetail(
                                SyncFailure.WAITING_MEETING_END, SyncStage.STOP, httpCode = 200,
                                code = b.code.orEmpty(), detail = msg, clientId = req.clientId,
                                capturedAt = nowStamp(),
                            ),
                        )
                        // Gives the same waiting outcome as the wrong_client code when only the
                        // message suggests a client mismatch. Branch order matters: an
                        // already-stopped message wins even when the code is wrong_client.
                        looksClientIdMismatch(msg) -> StopOutcome.Failed(
                            SyncFailure.WAITING_MEETING_END,
                            "$who：服务端没收尾（$msg）—— **还没有开始转写**，缓存留着，等它录完那场再收尾",
                            retryable = true,
                            alreadyUploadedHint = true,
                            detail = SyncFailureDetail(
                                SyncFailure.WAITING_MEETING_END, SyncStage.STOP, httpCode = 200,
                                code = b.code.orEmpty(), detail = msg, clientId = req.clientId,
                                capturedAt = nowStamp(),
                            ),
                        )
                        else -> {
                            // Remaining ok:false replies go through the shared classifier, with
                            // msg possibly empty.
                            val f = businessFailure(b.code.orEmpty(), msg)
                            StopOutcome.Failed(
                                f, "$who：服务端没收尾——${businessFailureText(b.code.orEmpty(), msg, f)}", failureRetryable(f), true,
                                SyncFailureDetail(f, SyncStage.STOP, httpCode = 200, code = b.code.orEmpty(), detail = msg, clientId = req.clientId, capturedAt = nowStamp()),
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A thrown stop request is retryable UNREACHABLE and keeps the clientId in its detail.
            StopOutcome.Failed(
                SyncFailure.UNREACHABLE, "收尾那个请求没发出去：${e.message}", true, true,
                SyncFailureDetail(SyncFailure.UNREACHABLE, SyncStage.STOP, clientId = req.clientId, capturedAt = nowStamp()),
            )
        }
    }

    // ── 暂停区间（可选接口） ───────────────────────────────────────────────
    override suspend fun reportPauses(req: PauseRequest): PauseOutcome {
        // An empty list returns Ok(0) without any network call.
        if (req.pauses.isEmpty()) return PauseOutcome.Ok(0)
        return try {
            val r = api.meetingPauses(
                MeetingPausesRequest(
                    clientId = req.clientId,
                    pauses = req.pauses.map { MeetingPausesRequest.PauseDto(it.from, it.to) },
                ),
            )
            when {
                !r.isSuccessful -> {
                    // Only the HTTP code is available for classification, because the error body
                    // is not read in this method.
                    val f = failureOf(r.code())
                    // The message is passed empty, so only the HTTP code decides whether the
                    // endpoint is missing.
                    if (looksEndpointMissing("", r.code()))
                        PauseOutcome.Unsupported("这台服务端没有上报暂停区间的接口（HTTP ${r.code()}）：这次没报上去，音频照常传")
                    else
                        PauseOutcome.Failed(f, "暂停区间没报上去（HTTP ${r.code()}，${failureText(f)}）：不影响音频补传")
                }
                else -> {
                    val b = r.body()
                    when {
                        b == null ->
                            PauseOutcome.Failed(SyncFailure.SERVER_ERROR, "暂停区间的回包是空的：这次没报上去（不影响音频补传）")
                        // The count is the number of pauses sent, not a number reported by the
                        // server.
                        b.ok ->
                            PauseOutcome.Ok(req.pauses.size)
                        // Handles servers that answer 2xx with ok false when the endpoint is
                        // missing. In that case the message is the only clue.
                        looksEndpointMissing(b.message.orEmpty()) ->
                            PauseOutcome.Unsupported("这台服务端没有上报暂停区间的接口（${b.message.orEmpty().ifBlank { "它没说为什么" }}）：这次没报上去，音频照常传")
                        else -> {
                            // looksBusy also matches "busy" in any letter case, so an English busy
                            // message gives SERVER_BUSY. Anything else is REJECTED.
                            val f = if (looksBusy(b.message.orEmpty())) SyncFailure.SERVER_BUSY else SyncFailure.REJECTED
                            PauseOutcome.Failed(f, "暂停区间没报上去：${b.message.orEmpty().ifBlank { "服务端没说为什么" }}（不影响音频补传）")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // 不拦音频、不抛异常
            PauseOutcome.Failed(SyncFailure.UNREACHABLE, "暂停区间没报上去：${e.message}（不影响音频补传）")
        }
    }

    // ── helpers ──────────────────────────────────────────────────────────
    private fun jsonOf(raw: String): JsonObject = try {
        // Any parse error, or a root that is not an object such as an array or bare string, gives
        // an empty object, so the callers read defaults.
        val el = JsonParser.parseString(raw)
        if (el != null && el.isJsonObject) el.asJsonObject else JsonObject()
    } catch (_: Exception) {
        JsonObject()
    }

    /**
     * Returns the first non-blank primitive among the keys, as text.
     * {"clientId":"","client_id":"abc"} gives "abc". Arrays and objects are skipped.
     */
    private fun str(obj: JsonObject, vararg keys: String): String {
        for (k in keys) {
            val el = obj.get(k) ?: continue
            if (el.isJsonPrimitive) {
                val v = el.asString ?: continue
                if (v.isNotBlank()) return v
            }
        }
        return ""
    }

    /**
     * Only numeric primitives count. {"meetingId":"12"} gives 0, and so does a missing key.
     */
    private fun int(obj: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            val el = obj.get(k) ?: continue
            if (el.isJsonPrimitive && el.asJsonPrimitive.isNumber) return el.asInt
        }
        return 0
    }

    /**
     * Only a JSON boolean true counts. The string "true" or a missing key gives false.
     */
    private fun bool(obj: JsonObject, key: String): Boolean {
        val el = obj.get(key) ?: return false
        return el.isJsonPrimitive && el.asJsonPrimitive.isBoolean && el.asBoolean
    }

    /**
     * The first key that holds an array wins, even if the array is empty. A non-array value under
     * an earlier key is skipped.
     */
    private fun seqs(obj: JsonObject, vararg keys: String): List<Int> {
        for (k in keys) {
            val el = obj.get(k) ?: continue
            if (el.isJsonArray) {
                return el.asJsonArray.mapNotNull {
                    when {
                        !it.isJsonPrimitive -> null
                        // Numbers are taken as they are. Strings are cut at the first dot and
                        // parsed, so "0003.m4a" gives 3 and "seg" is dropped.
                        it.asJsonPrimitive.isNumber -> it.asInt
                        else -> it.asString.substringBefore('.').toIntOrNull()
                    }
                }
            }
        }
        return emptyList()
    }

    /**
     * An array gives its length, a number gives its value, and other types move on to the next
     * key. No usable key gives 0.
     */
    private fun countOrArray(obj: JsonObject, vararg keys: String): Int {
        for (k in keys) {
            val el = obj.get(k) ?: continue
            when {
                el.isJsonArray -> return el.asJsonArray.size()
                el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> return el.asInt
                else -> {}
            }
        }
        return 0
    }

    // ── 失败：文案、详情、分类 ─────────────────────────────────────────────
    private fun shortReason(code: Int): String = when {
        // Only the 401/403 and 5xx cases get a readable reason. Every other code falls through to
        // "HTTP <code>".
        code == 401 || code == 403 -> "令牌不对/没权限"
        code in 500..599 -> "ECHO 自己出错了"
        else -> "HTTP $code"
    }

    /** 读错误返包体交给 [parseServerError]；读不到体按空串处理。 */
    private fun serverErrorOf(r: Response<*>): ServerErrorInfo {
        // A failure while reading the error body is treated as an empty body, so parseServerError
        // always receives a string.
        val raw = runCatching { r.errorBody()?.string() }.getOrNull().orEmpty()
        return parseServerError(raw)
    }

    /** 网关看到的事实 → 病历；没带的字段留默认。 */
    private fun detailOf(
        kind: SyncFailure, stage: SyncStage, seq: Int = 0, httpCode: Int = 0,
        err: ServerErrorInfo = ServerErrorInfo(),
        clientId: String = "", bytes: Long = 0L, fileName: String = "",
    ): SyncFailureDetail = SyncFailureDetail(
        kind, stage, seq, httpCode, err.code, err.detail, bytes, fileName, clientId, nowStamp(),
    )

    /** 非 2xx 的失败文案：HTTP 码 + 服务端的 code + 服务端说(detail)；两者都没有时补 [failureText]。 */
    private fun serverErrorText(httpCode: Int, err: ServerErrorInfo, f: SyncFailure): String {
        // The kind's plain text is added only when the server sent neither code nor detail. A bare
        // 502 becomes "HTTP 502 · " plus failureText. A 409 with a code and detail becomes "HTTP
        // 409 · code=… · 服务端说：…".
        val bits = buildList {
            add("HTTP $httpCode")
            if (!err.code.isNullOrBlank()) add("code=${err.code}")
            if (!err.detail.isNullOrBlank()) add("服务端说：${err.detail}")
            if (size == 1) add(failureText(f))
        }
        return bits.joinToString(" · ")
    }

    /**
     * 2xx 但 ok:false 的业务失败：有 code 就交给 [failureOf]；没有就按服务端原话的关键词判
     * （需要重传 / 段坏 / 正忙），其余 REJECTED。
     */
    private fun businessFailure(code: String, msg: String): SyncFailure = when {
        // A non-blank code reuses failureOf by passing 409 as the HTTP code. The keyword rules
        // apply only when the code is blank and are checked in order, so a message with both
        // "已经收尾" and "转写" becomes NEEDS_RESTART.
        code.isNotBlank() -> failureOf(409, code, msg)
        "现在没有在录音" in msg || "不是 clientId" in msg ||
            "用的是电脑的麦克风" in msg || "已经收尾" in msg -> SyncFailure.NEEDS_RESTART
        "空的音频段" in msg || "不是音频" in msg -> SyncFailure.SEGMENT_BROKEN
        "正在录" in msg || "忙" in msg || "转写" in msg || "已在进行中" in msg -> SyncFailure.SERVER_BUSY
        else -> SyncFailure.REJECTED
    }

    /**
     * Always shows HTTP 200 and the server's words, then adds a hint for only two kinds.
     */
    private fun businessFailureText(code: String, msg: String, f: SyncFailure): String = buildString {
        val bits = buildList {
            add("HTTP 200")
            if (code.isNotBlank()) add("code=$code")
            add("服务端说：$msg")
        }
        append(bits.joinToString(" · "))
        when (f) {
            SyncFailure.NEEDS_RESTART -> append("（需要重新上传）")
            // The keyword branches of businessFailure never produce this kind. It can appear here
            // only when failureOf maps a code to it.
            SyncFailure.WAITING_MEETING_END -> append("（电脑上正在录另一场，结束后会自动接着传）")
            else -> Unit
        }
    }

    /** 病历里记的这一段的文件名。 */
    private fun segmentFileName(req: UploadRequest): String = "seg-%04d.%s".format(req.seq, req.format.extension)

    /** 当前钟点的 ISO 文本（病历 capturedAt 用）。 */
    private fun nowStamp(): String = LocalDateTime.now().format(MeetingDraftStore.ISO)

    /** [SyncFailure] 的白话说明。 */
    private fun failureText(f: SyncFailure): String = when (f) {
        // This is a when expression that must cover every SyncFailure value, so a newly added kind
        // does not compile until it gets text here.
        SyncFailure.NEEDS_RESTART -> "需要用「重新上传」重开这场会"
        SyncFailure.WAITING_MEETING_END -> "电脑上正在录另一场，等它结束"
        SyncFailure.UNREACHABLE -> "连不上"
        SyncFailure.REJECTED -> "服务端拒绝"
        SyncFailure.SERVER_BUSY -> "服务端正忙"
        SyncFailure.SEGMENT_BROKEN -> "这一段的音频坏了"
        SyncFailure.AUTH -> "令牌不对 / 没权限（去 App 里重新配对）"
        SyncFailure.SERVER_ERROR -> "服务端出错"
    }

    /** 服务端原话像「正忙」时为 true。 */
    private fun looksBusy(msg: String): Boolean =
        "正在录" in msg || "忙" in msg || msg.contains("busy", ignoreCase = true) || "转写" in msg

    /** 「ok:false」原话里像拒绝/不支持的关键词。 */
    private fun looksLikeRejection(msg: String): Boolean =
        "不允许" in msg || "拒绝" in msg || "403" in msg ||
            "不支持" in msg || "未配对" in msg || "鉴权" in msg || "参数" in msg
}
