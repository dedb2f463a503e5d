/*
 * Reads a detail response body as text, or returns an empty string when body() is null.
 */
package com.echo.contact.lite

import okhttp3.ResponseBody
import retrofit2.Response

/** 取会议详情原文（纯读取，缺失返回空串）。 */
suspend fun readDetailBody(resp: Response<ResponseBody>): String {
    return resp.body()?.string().orEmpty()
}
