/*
 * Stand-in for the desktop server (not the real one): its side of the pairing ticket, the
 * end-to-end envelopes and the https certificate, written with the JDK's JCA only (the scheme is the
 * one the app's data/E2E.kt header states; the app's classes are not used here):
 * EC P-256 keys as Base64 X.509 / PKCS#8 DER, ECDH + HKDF-SHA256 (salt "echo-e2e-v1", info
 * "session:" + deviceId) to a 32-byte AES-256-GCM key, envelopes v2 {v, deviceId, nonce, ct} with
 * AAD "echo-e2e|2|d" and chunks v3 {.., uploadId, index, count} with AAD "echo-e2e|3|d|u|i|n".
 * The https certificate is self-signed at start (bcprov's ASN.1 classes build the TBS structure,
 * JCA signs it); its pin is the lowercase hex SHA-256 of its DER (what TlsPin.normalize accepts).
 */
package stub.echo

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers

object StubCrypto {
    private val random = SecureRandom()
    private val b64e = Base64.getEncoder()
    private val b64d = Base64.getDecoder()

    fun ecKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()

    fun b64(bytes: ByteArray): String = b64e.encodeToString(bytes)
    fun unb64(text: String): ByteArray = b64d.decode(text.trim())
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    fun randomHex(n: Int): String = hex(ByteArray(n).also { random.nextBytes(it) })

    /** deviceId = hex of the first 16 bytes of SHA-256(device public key DER). */
    fun deviceIdOf(devicePublicKey: String): String = hex(sha256(unb64(devicePublicKey)).copyOf(16))

    fun hmac(secret: String, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }.doFinal(text.toByteArray())

    fun sessionKey(echoPrivate: PrivateKey, devicePublicKey: String, deviceId: String): ByteArray {
        val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(unb64(devicePublicKey)))
        val ikm = KeyAgreement.getInstance("ECDH").apply { init(echoPrivate); doPhase(pub, true) }.generateSecret()
        // HKDF-SHA256, one block is enough for 32 bytes.
        val prk = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("echo-e2e-v1".toByteArray(), "HmacSHA256")) }.doFinal(ikm)
        return Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
            .doFinal("session:$deviceId".toByteArray() + byteArrayOf(1))
    }

    private fun aad(env: JsonObject): ByteArray {
        val d = env["deviceId"].asString
        return when (val v = env["v"].asInt) {
            2 -> "echo-e2e|2|$d"
            3 -> "echo-e2e|3|$d|${env["uploadId"].asString}|${env["index"].asInt}|${env["count"].asInt}"
            else -> throw IllegalArgumentException("不认识的信封版本 $v")
        }.toByteArray()
    }

    fun open(key: ByteArray, env: JsonObject): JsonObject {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, unb64(env["nonce"].asString)))
        c.updateAAD(aad(env))
        return JsonParser.parseString(String(c.doFinal(unb64(env["ct"].asString)), Charsets.UTF_8)).asJsonObject
    }

    fun seal(key: ByteArray, inner: JsonObject, deviceId: String): JsonObject {
        val env = JsonObject().apply { addProperty("v", 2); addProperty("deviceId", deviceId) }
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad(env))
        env.addProperty("nonce", b64(nonce))
        env.addProperty("ct", b64(c.doFinal(inner.toString().toByteArray(Charsets.UTF_8))))
        return env
    }

    /** A self-signed certificate for CN=127.0.0.1 and a TLS context serving it. */
    class Tls(val cert: X509Certificate, val context: SSLContext) {
        val pin: String get() = hex(sha256(cert.encoded))
    }

    fun selfSignedTls(): Tls {
        val kp = ecKeyPair()
        val name = X500Name("CN=127.0.0.1")
        val alg = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val now = System.currentTimeMillis()
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(BigInteger(63, random)))
            setIssuer(name)
            setSubject(name)
            setStartDate(Time(Date(now - 3_600_000)))
            setEndDate(Time(Date(now + 365L * 86_400_000)))
            setSignature(alg)
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.public.encoded))
        }.generateTBSCertificate()
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(kp.private); update(tbs.encoded) }.sign()
        val der = DERSequence(ASN1EncodableVector().apply { add(tbs); add(alg); add(DERBitString(sig)) }).encoded
        val cert = CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        val km = object : X509ExtendedKeyManager() {
            override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("echo")
            override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) = if (keyType == null || keyType.startsWith("EC")) "echo" else null
            override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = if (keyType == null || keyType.startsWith("EC")) "echo" else null
            override fun getCertificateChain(alias: String?) = arrayOf(cert)
            override fun getPrivateKey(alias: String?) = kp.private
            override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?) = null
            override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = null
        }
        // The first TLS provider serves it (the JDK's; under Robolectric, Conscrypt).
        val ctx = SSLContext.getInstance("TLS").apply { init(arrayOf(km), null, random) }
        return Tls(cert, ctx)
    }
}
