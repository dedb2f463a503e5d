/*
 * Reads the whole body through string() and maps a null body to an empty string.
 */
package com.echo.contact.lite

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * 取文本响应原文（纯读取，缺失返回空串）。
 */
suspend fun readTextBody(resp: Response<ResponseBody>): String {
    return resp.body()?.string().orEmpty()
}
