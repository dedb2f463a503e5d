package com.echo.contact.data

import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class E2ETest {
    @Test
    fun sealOpenRefusesTamperingAndChunkRules() {
        val device = E2E.generateDeviceKey()
        val echo = E2E.generateDeviceKey()
        val devicePub = E2E.publicToStorage(device.public)
        val id = E2E.deviceId(devicePub)
        // The phone (stored private key) and the desktop derive the same key; another device id does not.
        val phoneKey = E2E.sessionKey(E2E.privateFromStorage(E2E.privateToStorage(device.private)), E2E.publicToStorage(echo.public), id)
        val deskKey = E2E.sessionKey(echo.private, devicePub, id)
        assertArrayEquals(phoneKey, deskKey)
        assertFalse(phoneKey.contentEquals(E2E.sessionKey(echo.private, devicePub, "other")))

        val inner = JsonObject().apply { addProperty("method", "GET"); addProperty("path", "api/meetings") }
        val env = E2E.sealEnvelope(phoneKey, inner, id)
        assertFalse(env.toString().contains("api/meetings"))
        assertEquals(inner, E2E.openEnvelope(deskKey, env))

        fun refused(e: JsonObject, key: ByteArray = deskKey) = runCatching { E2E.openEnvelope(key, e) }.isFailure
        val ct = java.util.Base64.getDecoder().decode(env.get("ct").asString).also { it[0] = (it[0] + 1).toByte() }
        assertTrue(refused(env.deepCopy().apply { addProperty("ct", java.util.Base64.getEncoder().encodeToString(ct)) }))
        assertTrue(refused(env.deepCopy().apply { addProperty("deviceId", "x$id") }))
        assertTrue(refused(env, E2E.sessionKey(echo.private, devicePub, "other")))

        val upload = E2E.uploadIdFor("api/meeting/segment", "seq=1", "ab", 300_000)
        assertEquals(upload, E2E.uploadIdFor("api/meeting/segment", "seq=1", "ab", 300_000))
        assertNotEquals(upload, E2E.uploadIdFor("api/meeting/segment", "seq=2", "ab", 300_000))
        assertNotEquals(upload, E2E.uploadIdFor("api/meeting/segment", "seq=1", "ab", 300_001))
        val chunk = E2E.sealChunk(phoneKey, inner, id, upload, 1, 2)
        assertEquals(inner, E2E.openEnvelope(deskKey, chunk))
        assertTrue(refused(chunk.deepCopy().apply { addProperty("index", 0) }))
        assertTrue(refused(chunk.deepCopy().apply { addProperty("uploadId", "x$upload") }))

        assertEquals(1, E2EChunking.chunkCount(262_144))
        assertEquals(2, E2EChunking.chunkCount(262_145))
        val ack = JsonObject().apply { addProperty("complete", false) }
        assertTrue(E2EChunking.isIncompleteAck(202, ack))
        assertFalse(E2EChunking.isIncompleteAck(200, ack))
        assertFalse(E2EChunking.isIncompleteAck(202, JsonObject()))
    }
}
