/*
 * Helpers for offline segments: how far an ack may advance given both sides' seqs, a readable
 * segment size, a header sniff that finds damaged segment files, and user advice appended to
 * failure notes. Only the header sniff touches the file system.
 */
package com.echo.contact.service

import java.io.File
import java.io.FileInputStream

/**
 * Cross-check the ack against both sides. Starting from [current], the
 * calibrated ack keeps advancing while the next seq is present in [localSeqs]
 * AND in [serverSeqs] — a segment missing on EITHER side ends the run.
 */
fun calibratedAck(localSeqs: List<Int>, serverSeqs: List<Int>, current: Int): Int {
    val local = localSeqs.toHashSet()
    val server = serverSeqs.toHashSet()
    var ack = current
    // For example, current 2, local {3,4,5} and server {3,5}: 3 is in both, so ack becomes 3. 4 is
    // missing on the server, so 3 is returned. The result is never below current.
    while (ack + 1 in local && ack + 1 in server) ack++
    return ack
}

/** 人类可读的文件大小 —— 复用 [megabytesText]。 */
fun segmentBytesText(bytes: Long): String =
    if (bytes <= 0) "0 字节" else megabytesText(bytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

/**
 * 快速嗅探一个分段文件有没有问题：文件存不存在、是不是零字节、
 * 读不读得到大小、文件头够不够 4 字节、文件头是不是 RIFF 或 fLaC。
 *
 * 返回一条描述该问题的 [SegmentProblem]，一切正常则返回 null。
 */
fun inspectSegmentFile(file: File, seq: Int): SegmentProblem? {
    if (!file.isFile) return SegmentProblem(seq, file.name, 0L, "文件不存在")
    // -1 marks a length that could not be read, which keeps it apart from a truly empty file.
    val bytes = runCatching { file.length() }.getOrDefault(-1L)
    if (bytes == 0L) return SegmentProblem(seq, file.name, 0L, "0 字节")
    if (bytes < 0L) return SegmentProblem(seq, file.name, 0L, "读不到文件大小")
    val header = ByteArray(4)
    // 读满文件头为止，读不到更多就停；打开或读取出错记为 -1
    val read = runCatching {
        FileInputStream(file).use { input ->
            var off = 0
            while (off < header.size) {
                val n = input.read(header, off, header.size - off)
                if (n <= 0) break
                off += n
            }
            off
        }
    }.getOrDefault(-1)
    // read is -1 when opening or reading threw, so the message can show -1 bytes.
    if (read < 4) return SegmentProblem(seq, file.name, bytes, "文件头不完整（只有 $read 字节）")
    val magic = String(header, Charsets.US_ASCII)
    if (magic != "RIFF" && magic != "fLaC") {
        return SegmentProblem(seq, file.name, bytes, "文件头不是 RIFF/fLaC（可能写坏了）")
    }
    return null
}

/**
 * 为一条失败原因补上用户能做的那一步。只对 [SyncFailure.NEEDS_RESTART]、
 * [SyncFailure.SEGMENT_BROKEN]、[SyncFailure.AUTH] 追加建议，其余原样返回。
 * 重复调用是幂等的（已含就不再追加），所以相同失败被存两遍不会长出两句。
 */
internal fun withFailAdvice(note: String, f: SyncFailure): String {
    val hint = when (f) {
        SyncFailure.NEEDS_RESTART -> "重新上传"
        SyncFailure.SEGMENT_BROKEN -> "后面的段先别传"
        SyncFailure.AUTH -> "重新配对"
        else -> null
    } ?: return note
    // Each hint is a substring of its advice text, so a note that has already been through here
    // comes back unchanged.
    if (note.contains(hint)) return note
    val advice = when (f) {
        SyncFailure.NEEDS_RESTART -> "（点「重新上传」会重开这场会再续传）"
        SyncFailure.SEGMENT_BROKEN -> "（后面的段先别传，免得顺序乱）"
        SyncFailure.AUTH -> "（去 App 里重新配对）"
        else -> ""
    }
    return note + advice
}
