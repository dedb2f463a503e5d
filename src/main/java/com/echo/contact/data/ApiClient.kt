/*
 * Builds Retrofit EchoApi clients on OkHttp and reuses each one for the same base URL, timeout and
 * TLS pin. Each create call first normalizes the URL, then resolves a pin from the explicit
 * argument or the attached pin provider, then looks up or builds a client under a key made from
 * those values. The attach functions store providers in volatile fields, and the interceptors of
 * built clients read those fields on each request. The other helpers check and normalize base URLs
 * that the user types in.
 */
package com.echo.contact.data

import android.content.Context
import com.echo.contact.BuildConfig
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.TrustManager
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    const val DEFAULT_BASE_URL = "https://127.0.0.1:8970"
    const val DEFAULT_READ_TIMEOUT_S = 60
    const val DEFAULT_WRITE_TIMEOUT_S = 60
    const val LONG_READ_TIMEOUT_S = 960
    const val UPLOAD_TIMEOUT_S = 960
    const val UPLOAD_CALL_TIMEOUT_S = 1200

    /**
     * The E2EInterceptor lambda reads this each time, so a client built before attachContext still
     * sees the context once it is set.
     */
    @Volatile private var appContext: Context? = null
    fun attachContext(context: Context) { appContext = context.applicationContext }

    @Volatile private var tlsPinProvider: (String) -> String? = { null }
    fun attachTlsPinProvider(provider: (String) -> String?) { tlsPinProvider = provider }

    /**
     * Called per request, not at build time, so replacing the provider also affects clients
     * already in the cache.
     */
    @Volatile private var tokenProvider: () -> String? = { null }
    fun attachTokenProvider(provider: () -> String?) { tokenProvider = provider }

    private val cache = ConcurrentHashMap<String, EchoApi>()

    fun create(
        baseUrl: String,
        readTimeoutSeconds: Int = DEFAULT_READ_TIMEOUT_S,
        tlsPin: String? = null,
        useStoredPin: Boolean = true,
    ): EchoApi {
        val normalized = normalizeBaseUrl(baseUrl)
        val pin = resolvePin(normalized, tlsPin, useStoredPin)
        // The pin is part of the key, so a different stored pin for the same host builds a new
        // client rather than reusing one configured for the old pin.
        val key = "$normalized|$readTimeoutSeconds|$pin"
        return cache.getOrPut(key) {
            build(normalized, readTimeoutSeconds, tlsPin = pin)
        }
    }

    fun createForUpload(baseUrl: String, tlsPin: String? = null): EchoApi {
        val normalized = normalizeBaseUrl(baseUrl)
        val pin = resolvePin(normalized, tlsPin, useStoredPin = true)
        val key = "$normalized|upload|$pin"
        return cache.getOrPut(key) {
            build(
                normalized,
                readTimeoutSeconds = UPLOAD_TIMEOUT_S,
                writeTimeoutSeconds = UPLOAD_TIMEOUT_S,
                callTimeoutSeconds = UPLOAD_CALL_TIMEOUT_S,
                tlsPin = pin,
            )
        }
    }

    /**
     * Returns "" to mean no pinning. A non-blank explicit pin wins, but it must normalize to
     * non-empty and the URL must be https, or an exception is thrown. Without an explicit pin, the
     * stored pin for the host is used unless useStoredPin is false.
     */
    private fun resolvePin(normalizedBaseUrl: String, explicit: String?, useStoredPin: Boolean): String {
        val rawExplicit = explicit?.trim().orEmpty()
        if (rawExplicit.isNotEmpty()) {
            val pin = TlsPin.normalize(rawExplicit)
            if (pin.isEmpty()) throw EchoTlsPinException("配对二维码里的证书指纹格式不对，请重新生成二维码再扫")
            if (!normalizedBaseUrl.startsWith("https://", ignoreCase = true)) {
                throw EchoTlsPinException("已经固定在 https 证书上，但地址是明文 http；不会回落到明文，请改用 https 地址")
            }
            return pin
        }
        if (!useStoredPin) return ""

        val host = hostOf(normalizedBaseUrl)
        // An unparsable URL, or one with no host, yields "", which skips the stored-pin lookup.
        if (host.isEmpty()) return ""
        return TlsPin.normalize(tlsPinProvider(host))
    }

    private fun hostOf(url: String): String =
        try { URI(url).host ?: "" } catch (_: Exception) { "" }

    fun clearCache() {
        cache.clear()
    }

    private fun build(
        normalizedBaseUrl: String,
        readTimeoutSeconds: Int,
        writeTimeoutSeconds: Int = DEFAULT_WRITE_TIMEOUT_S,
        callTimeoutSeconds: Int = 0,
        tlsPin: String = "",
    ): EchoApi {
        val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .apply { if (callTimeoutSeconds > 0) callTimeout(callTimeoutSeconds.toLong(), TimeUnit.SECONDS) }
            .apply {
                if (tlsPin.isNotEmpty()) {
                    // A null trust manager means the pin cannot be used, so building the client
                    // fails instead of falling back to default trust.
                    val tm = TlsPin.trustManager(tlsPin)
                        ?: throw EchoTlsPinException("证书指纹无效，需要重新扫码配对")
                    val ssl = SSLContext.getInstance("TLS").also { it.init(null, arrayOf<TrustManager>(tm), SecureRandom()) }
                    sslSocketFactory(ssl.socketFactory, tm)
                    // The certificate itself is pinned, so the host name is not checked.
                    hostnameVerifier { _, _ -> true }
                    // It is added before the token and E2E interceptors, so it wraps the rest of
                    // the chain. Any SSLException raised below it becomes an EchoTlsPinException
                    // carrying TlsPin.CHANGED_MESSAGE.
                    addInterceptor { chain ->
                        try {
                            chain.proceed(chain.request())
                        } catch (e: SSLException) {
                            throw EchoTlsPinException(TlsPin.CHANGED_MESSAGE, e)
                        }
                    }
                }
            }
            .addInterceptor { chain ->
                val tok = tokenProvider()
                // A null or blank token leaves the request as it is, rather than sending an empty
                // Bearer header.
                val req = if (!tok.isNullOrBlank()) {
                    chain.request().newBuilder().header("Authorization", "Bearer $tok").build()
                } else chain.request()
                chain.proceed(req)
            }
            .addInterceptor(E2EInterceptor { appContext })
            .apply {
                // It is added last among the application interceptors, so it logs requests after
                // the earlier interceptors have changed them.
                if (BuildConfig.DEBUG) {
                    val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
                    addInterceptor(logging)
                }
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(EchoApi::class.java)
    }

    fun normalizeBaseUrl(raw: String): String {
        var url = raw.trim().trimEnd()
        if (url.endsWith("/api")) url = url.removeSuffix("/api")
        return if (url.endsWith("/")) url else "$url/"
    }

    fun isLoopbackHost(host: String): Boolean {
        // Brackets are stripped so that "[::1]" matches; only the two listed spellings of ::1
        // count as IPv6 loopback.
        val h = host.trim().removeSurrounding("[", "]").lowercase()
        if (h == "localhost" || h == "::1" || h == "0:0:0:0:0:0:0:1") return true
        val parts = h.split('.')
        if (parts.size != 4 || !parts.all { part ->
                part.isNotEmpty() && part.all { it.isDigit() } && part.toIntOrNull()?.let { it in 0..255 } == true
            }) return false
        return parts[0] == "127"
    }

    fun baseUrlProblem(raw: String): String? {
        val text = raw.trim()
        if (text.isEmpty()) return "请先填写后端地址"
        val uri = try { URI(text) } catch (_: Exception) { null }
            ?: return "地址格式不对，请填写形如 https://192.168.1.5:8970 的地址"
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") {
            return "地址要以 http:// 或 https:// 开头（例如 https://192.168.1.5:8970）"
        }
        val host = uri.host
        if (host.isNullOrBlank()) return "地址里没有主机名，请填写形如 https://192.168.1.5:8970 的地址"
        if (scheme == "http" && !isLoopbackHost(host)) {
            return "局域网必须用 https：请把 http:// 改成 https://（地址 $host"
        }
        return null
    }
}
