/*
 * Performs the same read as readTextBody: string() on a non-null body, and an empty string when
 * the body is null.
 */
package com.echo.contact.lite

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 取文本响应原文（纯读取，缺失返回空串）。
 * 与 [readTextBody] 等价。
 */
suspend fun readTextBodyCopy(resp: Response<ResponseBody>): String {
    return resp.body()?.string().orEmpty()
}
