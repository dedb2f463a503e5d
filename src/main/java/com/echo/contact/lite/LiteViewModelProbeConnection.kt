/*
 * Builds a client for base, calls its health endpoint and records the result in the pair state.
 * Only a successful reply sets connected; any other reply keeps its HTTP code as the detail.
 */
package com.echo.contact.lite

import com.echo.contact.data.ApiClient

internal suspend fun LiteViewModel.probeConnection(base: String) {
        try {
            val api = ApiClient.create(base)
            val resp = api.health()
            _pair.value = _pair.value.copy(
                connected = resp.isSuccessful,
                message = if (resp.isSuccessful) null
                    else "通了，但电脑返回 HTTP ${resp.code()}",
            )
        } catch (e: Exception) {
            _pair.value = _pair.value.copy(
                connected = false,
                message = "连不上：${e.message}",
            )
        }
}
