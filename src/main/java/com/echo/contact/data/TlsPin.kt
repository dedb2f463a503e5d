/*
 * Decides whether to accept an https server certificate by matching its SHA-256 against a
 * fingerprint taken from a pairing string. normalize reduces the accepted fingerprint forms to 64
 * lowercase hex characters, or to an empty string when the input is not recognised. trustManager
 * builds a PinnedTrustManager only from a non-empty result. That manager hashes the DER encoding
 * of the first certificate in the server chain and compares it with the pin. It ignores the CA
 * chain and the hostname, and it rejects every client-certificate check.
 */
package com.echo.contact.data

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.X509TrustManager

/**
 * https 证书的「信不信这张」判定。
 *
 * 纯 JVM 工具，不依赖 Android。
 */
object TlsPin {

    /** 证书变了时给用户看的话。 */
    const val CHANGED_MESSAGE =
        "ECHO 的 https 证书变了（或不是配对时那张），需要重新扫码配对；不会退回明文。"

    /** DER 字节 → 小写 hex SHA-256（64 个字符）。 */
    fun sha256Hex(der: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(der).joinToString("") { "%02x".format(it) }

    /**
     * 把配对串里的证书指纹变成裸 hex（小写、无分隔）；认不出来返回 ""。
     * 只认 64 位 hex 的 SHA-256 指纹或 `sha256/<base64>` 形式；别的格式一律不认。
     */
    fun normalize(raw: String?): String {
        val s = raw.orEmpty().trim()
        if (s.isEmpty()) return ""
        // The seven characters of "sha256/" are dropped, and the decoded bytes are hashed again,
        // so this form must carry the certificate's DER bytes rather than a digest.
        if (s.startsWith("sha256/", ignoreCase = true)) {
            // sha256/<base64>：解码后再取 SHA-256 → hex；解不开返回 ""
            return try {
                val der = Base64.getDecoder().decode(s.substring(7))
                sha256Hex(der)
            } catch (e: Exception) {
                ""
            }
        }
        // 普通指纹：去掉冒号/空格取 hex，可带 sha256 前缀
        val hex = s.replace(":", "").replace(" ", "")
            .let { if (it.startsWith("sha256", ignoreCase = true)) it.substring(6) else it }
            .lowercase()
        // For example, "SHA256:AB:CD…" has its colons removed first, then the six-character prefix
        // stripped and the rest lowercased. The result counts only if exactly 64 hex digits
        // remain.
        val isHex64 = hex.length == 64 && hex.all { it in "0123456789abcdef" }
        return if (isHex64) hex else ""
    }

    /**
     * 造一个只认配对指纹那张证书的校验器；raw 不是可解析指纹 → null。
     */
    fun trustManager(raw: String?): X509TrustManager? {
        val pin = normalize(raw)
        // A null return means no pinned manager exists for an unusable fingerprint; an empty pin
        // is never passed on.
        if (pin.isEmpty()) return null
        return PinnedTrustManager(pin)
    }

    /**
     * 只认 leaf（chain[0]）证书的 SHA-256。不看 CA 链、不看主机名。
     */
    private class PinnedTrustManager(private val expectedHex: String) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // 不使用客户端证书，进来就拒。
            throw CertificateException("手机配对不使用客户端证书")
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // A null or empty chain is rejected with the same message as a mismatched certificate.
            val leaf = chain?.firstOrNull()
                ?: throw CertificateException(CHANGED_MESSAGE)
            val actual = sha256Hex(leaf.encoded)
            // 常时比较：不让比较耗时当侧信道。
            if (!MessageDigest.isEqual(actual.toByteArray(), expectedHex.toByteArray())) {
                throw CertificateException(CHANGED_MESSAGE)
            }
        }

        /**
         * The empty array offers no CA names, since trust depends only on the pinned hash.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
