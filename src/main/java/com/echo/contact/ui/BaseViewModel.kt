/*
 * Turns failed HTTP responses into user-facing messages. The error body is read once and capped at
 * 2000 characters. Its JSON detail field is preferred, and otherwise the raw text is shown with
 * the status code.
 */
package com.echo.contact.ui

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.echo.contact.data.dto.ApiErrorResponse
import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.HttpException
import retrofit2.Response

/**
 * 各页 ViewModel 的共用基类：
 * - [parseError]：把 HTTP 错误体转成可读的提示（从后端 JSON 中取出 `detail`）
 * - [parseHttp]：同上，直接处理 [HttpException]
 * - [isBusyCode]：409/503 视为繁忙
 */
open class BaseViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Reading the body consumes it. A read failure or a null body yields an empty string.
     */
    private fun errorBodySafe(body: ResponseBody?): String =
        runCatching { body?.string()?.take(2000) }.getOrNull().orEmpty()

    // 优先取错误体中的 detail，否则回退为原始内容或通用提示
    private fun humanMessage(raw: String, code: Int): String {
        // An empty or whitespace-only body gives a generic message with the code, for example HTTP
        // 500.
        if (raw.isBlank()) return "请求失败 (HTTP $code)"
        // Non-JSON text makes Gson throw. runCatching turns that into null, so the raw fallback
        // below applies.
        val human = runCatching {
            Gson().fromJson(raw, ApiErrorResponse::class.java)?.detail
        }.getOrNull()
        if (!human.isNullOrBlank()) return human
        // 未解析出 detail：保留原始错误体，附上 code
        return "$raw (HTTP $code)"
    }

    /** [Response] 错误体解析。 */
    fun parseError(resp: Response<*>): String =
        humanMessage(errorBodySafe(resp.errorBody()), resp.code())

    /** [HttpException] 错误体解析。 */
    protected fun parseHttp(e: HttpException): String {
        val body = e.response()?.errorBody()
        return humanMessage(errorBodySafe(body), e.code())
    }

    protected fun isBusyCode(code: Int): Boolean = code == 409 || code == 503
}
