/*
 * Turns offline-meeting upload failures into user-facing text. parseServerError pulls code and
 * detail from a JSON error body. uploadFailureNote labels a failed segment with its number and
 * size, picking its message by exception type with help from isUploadTimeout. megabytesText
 * formats byte counts, such as those from byteSize.
 */
package com.echo.contact.service

import com.google.gson.JsonParser
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Locale

/**
 * 解析服务端错误体:取 JSON 里的 code / detail;
 * 不是 JSON 对象、两者都为空或解析失败时,把原文前 500 字放进 detail。
 */
internal fun parseServerError(raw: String): ServerErrorInfo {
    val body = raw.trim()
    // A blank body yields an empty ServerErrorInfo, not a raw-text detail.
    if (body.isEmpty()) return ServerErrorInfo()
    return runCatching {
        // Arrays, bare strings and other non-object JSON fall back to the body's first 500
        // characters.
        val obj = JsonParser.parseString(body).takeIf { it.isJsonObject }?.asJsonObject
            ?: return@runCatching ServerErrorInfo(detail = body.take(500))
        ServerErrorInfo(
            code = obj.get("code")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty(),
            detail = obj.get("detail")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty(),
        ).takeIf { it.code.isNotBlank() || it.detail.isNotBlank() } ?: ServerErrorInfo(detail = body.take(500))
    }.getOrElse { ServerErrorInfo(detail = body.take(500)) }
}

/**
 * SocketTimeoutException is a subclass of InterruptedIOException, so it matches here too.
 */
internal fun isUploadTimeout(e: Throwable): Boolean =
    e is InterruptedIOException

internal fun uploadFailureNote(seq: Int, bytes: Int, e: Throwable): String {
    val size = megabytesText(bytes)
    val prefix = "第 $seq 段（$size）"
    val retry = "重试中：已传过的段不会重传，下次从第 $seq 段接着传"
    return when {
        // This check must come before isUploadTimeout, which also matches SocketTimeoutException
        // and would otherwise claim it with the other message.
        e is SocketTimeoutException ->
            "$prefix 上传超时 —— 这段太大 / 网太慢（连续 960 秒一个字节都没传出去）。$retry"
        isUploadTimeout(e) ->
            "$prefix 上传超时 —— 这段太大 / 网太慢（单段最多等 1200 秒还没传完）。$retry"
        else ->
            "$prefix 没发出去：${e.javaClass.simpleName}${e.message?.let { "（$it）" }.orEmpty()}"
    }
}

/** 有文件时按文件长度(截到 Int 范围),否则按内存里的 wav 大小. */
internal fun UploadRequest.byteSize(): Int =
    file?.length()?.coerceIn(0L, Int.MAX_VALUE.toLong())?.toInt()
        ?: wav.size

internal fun megabytesText(bytes: Int): String {
    // Zero or negative counts print as "0 B".
    if (bytes <= 0) return "0 B"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    // 1,572,864 bytes is 1536 KB and 1.5 MB, giving "1.5 MB". The KB branch rounds, so 1536 bytes
    // gives "2 KB".
    return when {
        mb >= 1.0 -> String.format(Locale.US, "%.1f MB", mb)
        kb >= 1.0 -> String.format(Locale.US, "%.0f KB", kb)
        else -> "$bytes B"
    }
}
