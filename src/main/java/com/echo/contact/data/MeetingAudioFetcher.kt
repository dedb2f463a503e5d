/*
 * Fetches one numbered audio segment of a meeting through EchoApi and stores it in the app cache
 * directory, reusing any non-empty cached copy. A fetch checks the cache first, then calls the API
 * and turns transport errors and HTTP failures into a Failed message. On success it streams the
 * body into a uniquely named temporary file and renames it onto the cache name only after a
 * complete, non-empty read. Coroutine cancellation is always rethrown rather than reported as
 * Failed. clear deletes a meeting's files by name prefix.
 */
package com.echo.contact.data

import com.echo.contact.audio.MeetingAudio
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * 取一段会议音频，落到手机本地缓存。已缓存的段直接复用，不重复下载。
 */
class MeetingAudioFetcher(
    private val api: EchoApi,
    /** App 专属缓存目录。 */
    private val cacheDir: File,
) {

    /**
     * Callers branch on these three results, so every expected failure arrives as user-facing text
     * instead of an exception.
     */
    sealed interface Outcome {
        /** 这段已经在手机上了，直接用。 */
        data class Cached(val file: File) : Outcome
        /** 刚下载下来（bytes = 落盘后的文件大小）。 */
        data class Downloaded(val file: File, val bytes: Long) : Outcome
        /** 拉不到。给到用户看的中文一句话。 */
        data class Failed(val message: String) : Outcome
    }

    /**
     * 把第 [seg] 段落到缓存。已有就直接返回，不重复下载。
     */
    suspend fun fetch(mid: Int, seg: Int): Outcome {
        val target = File(cacheDir, MeetingAudio.cacheName(mid, seg))
        // 已经缓存则复用——同一场会议同一段不重复下载。
        if (target.isFile && target.length() > 0) return Outcome.Cached(target)

        // CancellationException is itself an Exception, so its catch must come before the general
        // one or cancellation would be swallowed as Failed.
        val resp = try {
            api.meetingAudio(mid, seg)
        } catch (e: CancellationException) {
            throw e // 让协程取消正常穿透，不能吞成一条错误
        } catch (e: Exception) {
            // 传输层失败（连不上 / 超时 / 断开）。
            return Outcome.Failed("取音频失败：${e.message ?: e.javaClass.simpleName}")
        }

        val body = resp.body()
        if (!resp.isSuccessful || body == null) {
            // For example, seg 3 answered with 404 yields the "no segment 3" message, and a 500
            // yields "HTTP 500".
            val why = when (resp.code()) {
                401, 403 -> "令牌不对了，去面板重新配对一次"
                404 -> "这场会议没有第 $seg 段音频"
                416 -> "段号超出范围"
                else -> "HTTP ${resp.code()}"
            }
            // 失败时也要关掉 body，免得占着连接。
            runCatching { body?.close() }
            return Outcome.Failed(why)
        }

        // The random UUID suffix gives concurrent fetches of the same segment separate temporary
        // files, so they never interleave writes.
        cacheDir.mkdirs()
        // 先落到临时名，整段收完再改名——中途失败的半截文件不会被当成完整段缓存住。
        val tmp = File(cacheDir, target.name + ".part." + UUID.randomUUID())
        try {
            val out = FileOutputStream(tmp)
            try {
                val input = body.byteStream()
                try {
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        coroutineContext.ensureActive() // 取消能立刻生效
                        val n = input.read(buf)
                        if (n < 0) break
                        if (n > 0) out.write(buf, 0, n)
                    }
                } finally {
                    runCatching { input.close() }
                }
            } finally {
                runCatching { out.close() }
            }
            coroutineContext.ensureActive()
            // An empty download fails here, which matches the cache check treating a zero-length
            // file as absent.
            if (tmp.length() <= 0) return Outcome.Failed("这段音频是空的")
            // renameTo reports failure by returning false instead of throwing, so the exception
            // handlers below never see it.
            if (!tmp.renameTo(target)) return Outcome.Failed("存音频失败：无法写入缓存")
            return Outcome.Downloaded(target, target.length())
        } catch (e: CancellationException) {
            // On cancellation the body is closed and the partial file removed before the exception
            // propagates.
            runCatching { body.close() }
            tmp.delete()
            throw e
        } catch (e: Exception) {
            runCatching { body.close() }
            tmp.delete()
            return Outcome.Failed("存音频失败：${e.message ?: e.javaClass.simpleName}")
        } finally {
            if (tmp.exists()) tmp.delete() // renameTo 成功后临时名已经不存在，这里空跑
        }
    }

    /**
     * 清掉这场会议已缓存的全部段；出错就忽略。
     */
    fun clear(mid: Int) {
        runCatching {
            // With mid 1 the prefix is "meeting-1-seg", which does not match "meeting-12-seg…"
            // because a hyphen follows the id.
            cacheDir.listFiles { f -> f.name.startsWith("meeting-" + mid + "-seg") }?.forEach {
                it.delete()
            }
        }
    }
}
