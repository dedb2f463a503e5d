/*
 * Reads the detail body as text and turns any read exception into an empty string.
 */
package com.echo.contact.lite

import java.util.concurrent.CancellationException
import okhttp3.ResponseBody
import retrofit2.Response

/** 读取详情 body 原文（读取失败返回空串，取消照常抛出）。 */
suspend fun readRawDetail(detailResp: Response<ResponseBody>): String {
    return try {
        detailResp.body()?.string().orEmpty()
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the broader Exception catch, which would otherwise
        // swallow it and keep the coroutine running.
        throw e
    } catch (e: Exception) {
        ""
    }
}
