/*
 * Rewrites each outgoing API request, once pairing and the handshake are ready, into an encrypted
 * POST to api/e2e under the stored base URL, and turns the encrypted reply back into an ordinary
 * response. intercept decides whether to pass the request through unchanged and derives the
 * session key from PairStore data. It then routes the body: most bodies go to sealV2 as one
 * envelope, while bodies over 256 KiB or of unknown length are spooled to a temp file and handed
 * to sealV3, which sends them in numbered chunks. Both paths decrypt replies with openOuterResult
 * and report local failures as JSON bodies with a detail field.
 */
package com.echo.contact.data

import android.content.Context
import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.File
import java.util.Base64
import java.util.UUID

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.Buffer

/**
 * 已配对且握手成功时：把所有 API 请求改写为单条 POST api/e2e（内层 method/path/body 加密）。
 */
class E2EInterceptor(
    private val context: () -> Context?,
) : Interceptor {

    /**
     * These encode and decode the base64 body field of inner payloads and decrypted results, using
     * the standard alphabet with padding.
     */
    private val b64Inner: Base64.Encoder = Base64.getEncoder()
    private val b64InnerDec: Base64.Decoder = Base64.getDecoder()
    private val jsonType = "application/json".toMediaTypeOrNull()

    /**
     * If any prerequisite is missing, the request is sent unchanged rather than failing; this
     * covers no context, e2e not ready, no base URL, a path outside the base, pairing or api/e2e
     * routes, missing keys, or a key derivation error.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val ctx = context() ?: return chain.proceed(chain.request())
        if (!PairStore.e2eReady(ctx)) return chain.proceed(chain.request())

        val original = chain.request()
        val baseStr = PairStore.baseUrl(ctx) ?: return chain.proceed(original)
        // Resolving against the original URL lets a relative stored base work, and the appended
        // slash makes basePath end in one, so innerPath has no leading slash.
        val baseUrl = original.url.resolve(baseStr.trimEnd(*charArrayOf()) + "/") ?: return chain.proceed(original)
        val basePath = baseUrl.encodedPath.trimEnd(*charArrayOf()) + "/"
        val fullPath = original.url.encodedPath
        // For example, with base path /echo/ and request path /echo/api/contacts, innerPath is
        // api/contacts; a request path outside the base is not wrapped.
        if (!fullPath.startsWith(basePath)) return chain.proceed(original)
        val innerPath = fullPath.removePrefix(basePath)
        // Pairing endpoints stay in clear because they set up the keys that wrapping needs.
        if (innerPath.isBlank() || innerPath.startsWith("api/pair/")) {
            return chain.proceed(original)
        }
        // Calls already aimed at the envelope endpoint are not wrapped a second time.
        if (innerPath == "api/e2e" || innerPath.startsWith("api/e2e/")) {
            return chain.proceed(original)
        }

        val devPriv = PairStore.devicePrivate(ctx) ?: return chain.proceed(original)
        val echoPubRaw = PairStore.echoPublicKey(ctx) ?: return chain.proceed(original)
        val deviceId = PairStore.deviceId(ctx) ?: return chain.proceed(original)
        // The key comes from the stored device private key, the peer public key and the device id;
        // any exception falls back to sending the original request.
        val sessionKey = try {
            E2E.sessionKey(E2E.privateFromStorage(devPriv), echoPubRaw, deviceId)
        } catch (_: Exception) {
            return chain.proceed(original)
        }

        val headers = JsonObject()
        // Only Authorization and Content-Type travel inside the encrypted headers. Authorization
        // is stripped from the outer request, so it is visible only after decryption.
        original.header("Authorization")?.let { headers.addProperty("authorization", it) }
        original.body?.contentType()?.let { headers.addProperty("content-type", it.toString()) }

        // The raw encoded query, or an empty string when there is none, is carried inside the
        // payload because the outer URL has no query.
        val query = original.url.encodedQuery.orEmpty()

        // 大请求体或长度未知：先流式写入临时文件，再分片发送，避免把大文件整段读入内存。
        val uploadBody = original.body
        // A null body counts as length 0, and a contentLength that throws counts as -1, so a body
        // of unknown length takes the file path.
        val contentLen = runCatching { uploadBody?.contentLength() ?: 0L }.getOrDefault(-1L)
        // 262,144 bytes is 256 KiB, the single-envelope limit. 41,943,040 bytes is 40 MiB; a
        // larger declared size is refused locally with 413 before anything is sent, so a declared
        // 50 MiB body gets the message 50.
        if (uploadBody != null && (contentLen < 0 || contentLen > 262_144L)) {
            if (contentLen > 41_943_040L) {
                return errorResponse(
                    original, 413,
                    "${contentLen / 1024 / 1024}",
                )
            }
            // Uses cacheDir, or filesDir when cacheDir is null.
            val cacheRoot = ctx.cacheDir ?: ctx.filesDir
            val tmpFile = try {
                File.createTempFile("echo-e2e-", ".body", cacheRoot)
            } catch (e: Exception) {
                return errorResponse(original, 500, "${e.message}")
            }
            try {
                val sha256Hex = try {
                    // Returns the SHA-256 hex of the bytes written, which later feeds the upload
                    // id and every chunk.
                    E2EChunking.writeBodyToFile(uploadBody, tmpFile)
                } catch (e: Exception) {
                    return errorResponse(original, 500, "${e.message}")
                }
                // The actual size is checked again because a declared length of -1 can hide either
                // a small body, which goes to sealV2, or one over 40 MiB, which gets 413.
                val total = tmpFile.length()
                if (total <= 262_144L) {
                    val bodyBytes = tmpFile.readBytes()
                    return sealV2(
                        chain = chain,
                        original = original,
                        baseUrl = baseUrl,
                        innerPath = innerPath,
                        query = query,
                        headers = headers,
                        bodyBytes = bodyBytes,
                        sessionKey = sessionKey,
                        deviceId = deviceId,
                    )
                }
                if (total > 41_943_040L) {
                    return errorResponse(
                        original, 413,
                        "${total / 1024 / 1024}",
                    )
                }
                return sealV3(
                    chain = chain,
                    original = original,
                    baseUrl = baseUrl,
                    innerPath = innerPath,
                    query = query,
                    headers = headers,
                    bodyFile = tmpFile,
                    total = total,
                    sha256Hex = sha256Hex,
                    sessionKey = sessionKey,
                    deviceId = deviceId,
                )
            } finally {
                // Runs on every exit from the try block, including early returns and exceptions
                // from sealV2 or sealV3, so the temp file is removed once sending ends.
                tmpFile.delete()
            }
        }

        // Small bodies of known length are read fully into memory through an okio Buffer; a null
        // body becomes zero bytes.
        val bodyBytes: ByteArray = when (uploadBody) {
            null -> ByteArray(0)
            else -> {
                val buf = Buffer()
                uploadBody.writeTo(buf)
                buf.readByteArray()
            }
        }
        return sealV2(
            chain = chain,
            original = original,
            baseUrl = baseUrl,
            innerPath = innerPath,
            query = query,
            headers = headers,
            bodyBytes = bodyBytes,
            sessionKey = sessionKey,
            deviceId = deviceId,
        )
    }

    /** 单包发送：请求体不超过 256 KiB */
    private fun sealV2(
        chain: Interceptor.Chain,
        original: Request,
        baseUrl: okhttp3.HttpUrl,
        innerPath: String,
        query: String,
        headers: JsonObject,
        bodyBytes: ByteArray,
        sessionKey: ByteArray,
        deviceId: String,
    ): Response {
        // The inner payload holds the method, path, query, headers and base64 body, with an empty
        // body sent as an empty string; E2E.sealEnvelope encrypts it under the session key.
        val inner = JsonObject().apply {
            addProperty("", UUID.randomUUID().toString())
            addProperty("", System.currentTimeMillis() / 1000)
            addProperty("method", original.method)
            addProperty("path", innerPath)
            addProperty("query", query)
            add("headers", headers)
            addProperty("body", if (bodyBytes.isEmpty()) "" else b64Inner.encodeToString(bodyBytes))
        }
        val envelope = E2E.sealEnvelope(sessionKey, inner, deviceId)
        val outerUrl = baseUrl.newBuilder()
            .addPathSegments("api/e2e")
            .build()
        // Keeps the original request's other headers, replaces the URL and method with a POST of
        // the JSON envelope to api/e2e, and drops Authorization.
        val outer = original.newBuilder()
            .url(outerUrl)
            .method("POST", envelope.toString().toRequestBody(jsonType))
            .removeHeader("Authorization")
            .build()

        val resp = chain.proceed(outer)
        // An outer HTTP failure keeps its status code, and the first 800 characters of the server
        // body are logged and returned inside a detail JSON body.
        if (!resp.isSuccessful) {
            val errText = resp.body?.bytes()?.toString(Charsets.UTF_8).orEmpty().take(800)
            Log.e("EchoE2E", "outer HTTP ${resp.code}: $errText")
            return resp.newBuilder()
                .code(resp.code)
                .body(errorBody("E2E 外层 HTTP ${resp.code}$errText"))
                .build()
        }

        return try {
            val result = openOuterResult(resp, sessionKey)
            // The decrypted result supplies the inner status, content type and base64 body. A
            // missing status becomes 502 and a missing body decodes to zero bytes.
            val status = result["status"]?.asInt ?: 502
            val ct = result["contentType"]?.asString ?: ""
            val b64 = result["body"]?.asString ?: ""
            val plain = b64InnerDec.decode(b64)
            resp.newBuilder()
                .code(status)
                .body(plain.toResponseBody(ct.toMediaTypeOrNull()))
                .build()
        } catch (e: Exception) {
            val detail = "${e::class.java.simpleName}: ${e.message}"
            Log.e("EchoE2E", detail, e)
            resp.newBuilder()
                .code(502)
                .body(errorBody(detail))
                .build()
        }
    }

    /** 多包 envelope：逐包读文件分片发送 */
    private fun sealV3(
        chain: Interceptor.Chain,
        original: Request,
        baseUrl: okhttp3.HttpUrl,
        innerPath: String,
        query: String,
        headers: JsonObject,
        bodyFile: File,
        total: Long,
        sha256Hex: String,
        sessionKey: ByteArray,
        deviceId: String,
    ): Response {
        // Chunks are read from the file by index, carry the sealV2 fields plus total size and
        // SHA-256, and are sealed with the upload id, index and count. They are sent to api/e2e
        // strictly in order, one request at a time.
        val chunkCount = E2EChunking.chunkCount(total)
        val uploadId = E2E.uploadIdFor(innerPath, query, sha256Hex, total)
        val outerUrl = baseUrl.newBuilder()
            .addPathSegments("api/e2e")
            .build()

        for (idx in 0 until chunkCount) {
            val plainChunk = E2EChunking.readChunk(bodyFile, idx, total)
            val inner = JsonObject().apply {
                addProperty("", UUID.randomUUID().toString())
                addProperty("", System.currentTimeMillis() / 1000)
                addProperty("method", original.method)
                addProperty("path", innerPath)
                addProperty("query", query)
                add("headers", headers)
                addProperty("body", if (plainChunk.isEmpty()) "" else b64Inner.encodeToString(plainChunk))
                addProperty("total", total)
                addProperty("sha256", sha256Hex)
            }
            val envelope = E2E.sealChunk(
                sessionKey,
                inner,
                deviceId,
                uploadId,
                idx,
                chunkCount,
            )
            val outer = original.newBuilder()
                .url(outerUrl)
                .method("POST", envelope.toString().toRequestBody(jsonType))
                .removeHeader("Authorization")
                .build()

            val resp = chain.proceed(outer)
            if (!resp.isSuccessful) {
                val errText = resp.body?.bytes()?.toString(Charsets.UTF_8).orEmpty().take(800)
                Log.e("EchoE2E", "chunk ${idx + 1}/$chunkCount outer HTTP ${resp.code}: $errText")
                return resp.newBuilder()
                    .code(resp.code)
                    .body(errorBody("${resp.code}$errText"))
                    .build()
            }

            val result = try {
                openOuterResult(resp, sessionKey)
            } catch (e: Exception) {
                val detail = "${idx + 1}/$chunkCount${e::class.java.simpleName}: ${e.message}"
                Log.e("EchoE2E", detail, e)
                return resp.newBuilder()
                    .code(502)
                    .body(errorBody(detail))
                    .build()
            }

            val status = result["status"]?.asInt ?: 502
            val ct = result["contentType"]?.asString ?: ""
            val b64 = result["body"]?.asString ?: ""
            val plain = b64InnerDec.decode(b64)

            // A result that is not an incomplete acknowledgement ends the upload at once and
            // becomes the response, so an error or a final answer on an early chunk stops further
            // sending.
            if (!E2EChunking.isIncompleteAck(status, result)) {
                return resp.newBuilder()
                    .code(status)
                    .body(plain.toResponseBody(ct.toMediaTypeOrNull()))
                    .build()
            }
            // An incomplete acknowledgement on the last chunk means the server never finished, so
            // the upload is reported as 502.
            if (idx == chunkCount - 1) {
                return errorResponse(original, 502, "")
            }
        }
        // Reached only when chunkCount is 0 or less, because the last index always returns inside
        // the loop.
        return errorResponse(original, 502, "")
    }

    /**
     * Reads the whole outer body, parses it as a JSON object and decrypts it; an empty or
     * non-object body throws, and callers turn that into 502.
     */
    private fun openOuterResult(resp: Response, sessionKey: ByteArray): JsonObject {
        val resBodyBytes = resp.body?.bytes() ?: ByteArray(0)
        val env = JsonParser.parseString(
            resBodyBytes.toString(Charsets.UTF_8),
        ).asJsonObject
        return E2E.openEnvelope(sessionKey, env)
    }

    /**
     * Builds a response locally, without any network call. The status message is the first line of
     * the message cut to 120 characters, and the full text goes in the body.
     */
    private fun errorResponse(original: Request, code: Int, message: String): Response =
        Response.Builder()
            .request(original)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message(message.lineSequence().firstOrNull().orEmpty().take(120))
            .body(errorBody(message))
            .build()

    /**
     * Every locally built error uses this body: a JSON object with one detail string.
     */
    private fun errorBody(text: String): ResponseBody =
        JsonObject().apply { addProperty("detail", text) }
            .toString()
            .toResponseBody(jsonType)
}
