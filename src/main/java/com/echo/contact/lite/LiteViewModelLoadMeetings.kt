/*
 * Fetches up to limit meetings and publishes the outcome into the meetings state, always clearing
 * loading. A 401 gives a fixed re-pairing message, other HTTP failures use parseError's text, and
 * thrown exceptions get a prefixed message. On any failure, copy keeps the earlier items.
 */
package com.echo.contact.lite

import com.echo.contact.data.EchoApi
import java.io.IOException
import java.util.concurrent.CancellationException

internal suspend fun LiteViewModel.loadMeetingsBody(api: EchoApi, limit: Int) {
        try {
            val resp = api.meetings(limit)
            if (!resp.isSuccessful) {
                val msg = if (resp.code() == 401) {
                    "配对已失效：请重新配对"
                } else {
                    parseError(resp)
                }
                _meetings.value = _meetings.value.copy(loading = false, error = msg)
                return
            }
            val items = resp.body()?.items ?: emptyList()
            // Transcription status is optional; any failure leaves it empty.
            val transcribe = runCatching {
                val t = api.transcribeStatus()
                if (t.isSuccessful) t.body() ?: emptyMap() else emptyMap()
            }.getOrElse { emptyMap() }
            // A whole new state replaces the old one, so a previous error is cleared only on
            // success.
            _meetings.value = LiteMeetingsState(items = items, transcribe = transcribe, loading = false, error = null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            _meetings.value = _meetings.value.copy(loading = false, error = "无法连接：${e.message}")
        } catch (e: Exception) {
            _meetings.value = _meetings.value.copy(loading = false, error = "读取会议出错：${e.message}")
        }
}
