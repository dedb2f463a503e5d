/*
 * End-to-end encryption between the phone and the desktop (PairViewModel.claimV2, E2EInterceptor).
 * Everything comes from the platform's JCA providers; text encodings use java.util.Base64 (standard
 * alphabet, padded), so a plain JVM peer computes the same bytes. Scheme:
 * - Keys: EC P-256 (secp256r1). Public key text = Base64 of its X.509 SubjectPublicKeyInfo DER
 *   (the ticket's echoPublicKey uses the same form); private key text = Base64 of its PKCS#8 DER.
 * - deviceId = lowercase hex of the first 16 bytes of SHA-256(device public key DER).
 * - Session key (32 bytes, AES-256) = HKDF-SHA256(ikm = ECDH shared secret (KeyAgreement "ECDH",
 *   32-byte x coordinate), salt = UTF-8 "echo-e2e-v1", info = UTF-8 "session:" + deviceId).
 *   The phone computes ECDH(devicePriv, echoPub), the desktop ECDH(echoPriv, devicePub).
 * - Single envelope: {"v":2,"deviceId":d,"nonce":B64(12 random bytes),"ct":B64(AES-256-GCM output,
 *   ciphertext followed by the 16-byte tag)}; plaintext = UTF-8 JSON text of the inner object;
 *   AAD = UTF-8 "echo-e2e|2|" + d.
 * - Chunk envelope: {"v":3,"deviceId":d,"uploadId":u,"index":i,"count":n,"nonce":..,"ct":..};
 *   AAD = UTF-8 "echo-e2e|3|d|u|i|n" (i zero-based, n = number of chunks).
 * - uploadId = lowercase hex of the first 16 bytes of SHA-256(UTF-8 path + "\n" + query + "\n" +
 *   sha256Hex + "\n" + total), so resending the same body gives the same id.
 * - Inner request (phone -> desktop, E2EInterceptor): {"method", "path" (e.g. "api/meetings", no
 *   leading slash), "query" (encoded query or ""), "headers": {"authorization"?, "content-type"?},
 *   "body": B64 of the body or ""} plus fields a peer may ignore. A chunk's inner adds "total" (whole
 *   body length) and "sha256" (hex of the whole body); its body is bytes [i*262144, (i+1)*262144).
 *   The desktop gathers chunks by uploadId; every chunk but the last is answered with status 202
 *   and "complete": false; after the last it checks length and sha256 and runs the request.
 * - Reply (desktop -> phone): a v2 envelope under the same key and deviceId whose inner is
 *   {"status": HTTP code, "contentType": text, "body": B64 of the reply body, "complete"?}.
 * openEnvelope throws on an unknown version or any altered field (the GCM tag fails).
 */
package com.echo.contact.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object E2E {
    private val b64e = Base64.getEncoder()
    private val b64d = Base64.getDecoder()
    private val random = SecureRandom()

    fun generateDeviceKey(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1"), random) }.generateKeyPair()

    fun publicToStorage(pub: PublicKey): String = b64e.encodeToString(pub.encoded)

    fun privateToStorage(priv: PrivateKey): String = b64e.encodeToString(priv.encoded)

    fun privateFromStorage(text: String): PrivateKey =
        KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(b64d.decode(text.trim())))

    private fun publicFromStorage(text: String): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(b64d.decode(text.trim())))

    fun deviceId(devicePub: String): String = hex16(sha256(b64d.decode(devicePub.trim())))

    fun sessionKey(priv: PrivateKey, echoPub: String, deviceId: String): ByteArray {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(priv)
        ka.doPhase(publicFromStorage(echoPub), true)
        return hkdf(ka.generateSecret(), "echo-e2e-v1".toByteArray(), "session:$deviceId".toByteArray(), 32)
    }

    fun sealEnvelope(key: ByteArray, inner: JsonObject, deviceId: String): JsonObject =
        JsonObject().apply {
            addProperty("v", 2)
            addProperty("deviceId", deviceId)
            seal(key, inner, aadOf(this))
        }

    fun sealChunk(
        key: ByteArray,
        inner: JsonObject,
        deviceId: String,
        uploadId: String,
        index: Int,
        count: Int,
    ): JsonObject = JsonObject().apply {
        addProperty("v", 3)
        addProperty("deviceId", deviceId)
        addProperty("uploadId", uploadId)
        addProperty("index", index)
        addProperty("count", count)
        seal(key, inner, aadOf(this))
    }

    fun openEnvelope(key: ByteArray, envelope: JsonObject): JsonObject {
        val nonce = b64d.decode(envelope.get("nonce").asString)
        val ct = b64d.decode(envelope.get("ct").asString)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aadOf(envelope))
        return JsonParser.parseString(String(cipher.doFinal(ct), Charsets.UTF_8)).asJsonObject
    }

    fun uploadIdFor(path: String, query: String, sha256Hex: String, total: Long): String =
        hex16(sha256("$path\n$query\n$sha256Hex\n$total".toByteArray()))

    private fun JsonObject.seal(key: ByteArray, inner: JsonObject, aad: ByteArray) {
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        addProperty("nonce", b64e.encodeToString(nonce))
        addProperty("ct", b64e.encodeToString(cipher.doFinal(inner.toString().toByteArray(Charsets.UTF_8))))
    }

    private fun aadOf(env: JsonObject): ByteArray {
        val v = env.get("v").asInt
        val d = env.get("deviceId").asString
        return when (v) {
            2 -> "echo-e2e|2|$d"
            3 -> "echo-e2e|3|$d|${env.get("uploadId").asString}|${env.get("index").asInt}|${env.get("count").asInt}"
            else -> throw IllegalArgumentException("unknown envelope version $v")
        }.toByteArray(Charsets.UTF_8)
    }

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val prk = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }.doFinal(ikm)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
        val out = java.io.ByteArrayOutputStream()
        var t = ByteArray(0)
        var counter = 1
        while (out.size() < length) {
            mac.update(t)
            mac.update(info)
            mac.update(counter++.toByte())
            t = mac.doFinal()
            out.write(t)
        }
        return out.toByteArray().copyOf(length)
    }

    private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

    private fun hex16(digest: ByteArray): String = digest.copyOf(16).joinToString("") { "%02x".format(it) }
}
