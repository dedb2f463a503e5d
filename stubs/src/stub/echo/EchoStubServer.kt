/*
 * Stand-in for the desktop server (not the real one), written from the app's callers (data/EchoApi,
 * service/OfflineMeetingTransport, lite/...) for tests and the start command. It listens on 127.0.0.1
 * only, over http, or https with a certificate made at start. At start it prints a six-digit
 * pairing code and a pairing ticket (the JSON a desktop puts in its QR code: its E2E public key, a
 * one-time secret, relay = its own address, host "local", and over https the certificate pin).
 * Tokens live in memory: a restarted server needs pairing again. Meetings live on disk (MeetingStore).
 * Every path but api/health, api/pair/... and api/e2e needs "Authorization: Bearer <token>" (401).
 * api/e2e opens the phone's envelopes (single, or chunks gathered until whole), runs the inner
 * request through the same routes and seals the reply. counters tells how many plain and how many
 * sealed requests were served, by path.
 * In-process: EchoStubServer.start(port, dataDir, https). Command line: main(port [dataDir] [--https]).
 */
package stub.echo

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPair
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class EchoStubServer private constructor(val dataDir: File, https: Boolean) {
    /** Requests served, by path: plain ones by their own path, sealed ones by their inner path. */
    class Counters {
        val plain = ConcurrentHashMap<String, AtomicInteger>()
        val sealed = ConcurrentHashMap<String, AtomicInteger>()
        /** v3 chunk envelopes received. */
        val chunks = AtomicInteger()
        fun plain(path: String? = null): Int = count(plain, path)
        fun sealed(path: String? = null): Int = count(sealed, path)
        private fun count(m: Map<String, AtomicInteger>, path: String?) =
            if (path == null) m.values.sumOf { it.get() } else m[path]?.get() ?: 0
        internal fun add(m: ConcurrentHashMap<String, AtomicInteger>, path: String) = m.getOrPut(path) { AtomicInteger() }.incrementAndGet()
    }

    class Req(val method: String, val path: String, val query: Map<String, String>, val auth: String?, val contentType: String?, val body: ByteArray)
    class Reply(val status: Int, val contentType: String, val body: ByteArray)

    private class Device(val name: String, val deviceId: String? = null, val key: ByteArray? = null)
    private class Upload(val count: Int, val first: JsonObject) { val parts = arrayOfNulls<ByteArray>(count) }

    val store = MeetingStore(dataDir)
    val counters = Counters()
    val pairingCode: String = "%06d".format(java.security.SecureRandom().nextInt(1_000_000))
    private val echoKeys: KeyPair = StubCrypto.ecKeyPair()
    val echoPublicKey: String = StubCrypto.b64(echoKeys.public.encoded)
    private val ticketSecret = StubCrypto.randomHex(16)
    @Volatile private var secretSpent = false
    private val tls = if (https) StubCrypto.selfSignedTls() else null
    /** The pin of the https certificate ("" over http). */
    val tlsPin: String = tls?.pin ?: ""
    private val devices = ConcurrentHashMap<String, Device>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val gson = Gson()
    private lateinit var server: HttpServer

    val port: Int get() = server.address.port
    val baseUrl: String get() = "${if (tls != null) "https" else "http"}://127.0.0.1:$port"
    val ticket: String
        get() = JsonObject().apply {
            addProperty("echoPublicKey", echoPublicKey)
            addProperty("secret", ticketSecret)
            addProperty("relay", baseUrl)
            addProperty("host", "local")
            if (tlsPin.isNotEmpty()) addProperty("localTlsPin", tlsPin)
        }.toString()

    private fun listen(port: Int) {
        val addr = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
        server = if (tls != null) HttpsServer.create(addr, 0).apply { httpsConfigurator = HttpsConfigurator(tls.context) }
        else HttpServer.create(addr, 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "echo-stub").apply { isDaemon = true } }
        server.createContext("/") { ex -> ex.use { serve(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    // ── HTTP plumbing ─────────────────────────────────────────────────────
    private fun serve(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.rawPath.removePrefix("/")
            val body = ex.requestBody.readBytes()
            if (path == "api/e2e") {
                if (ex.requestMethod == "POST") e2e(body) else error(405, "api/e2e 只收 POST")
            } else {
                counters.add(counters.plain, path)
                handle(Req(ex.requestMethod, path, parseQuery(ex.requestURI.rawQuery), ex.requestHeaders.getFirst("Authorization"),
                    ex.requestHeaders.getFirst("Content-Type"), body))
            }
        } catch (e: Exception) {
            error(500, "电脑端出错：${e.javaClass.simpleName}: ${e.message}")
        }
        ex.responseHeaders.add("Content-Type", reply.contentType)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) ex.responseBody.use { it.write(reply.body) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun json(status: Int, value: Any?) = Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())
    private fun error(status: Int, detail: String) = json(status, mapOf("detail" to detail))
    private fun answer(a: MeetingStore.Answer) = json(a.status, a.fields)

    // ── Routes (plain and sealed requests both come here) ───────────────
    fun handle(r: Req): Reply {
        val get = r.method == "GET"
        val post = r.method == "POST"
        when (r.path) {
            "api/health" -> return json(200, mapOf("ok" to true, "name" to "ECHO stand-in", "https" to (tls != null)))
            "api/pair/claim" -> return if (post) claim(r) else error(405, "只收 POST")
            "api/pair/claim-v2" -> return if (post) claimV2(r) else error(405, "只收 POST")
        }
        val token = r.auth?.trim()?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        if (token.isNullOrEmpty() || !devices.containsKey(token)) return error(401, "没有配对或令牌已失效：请重新配对")
        val p = r.path.split('/')
        return when {
            get && r.path == "api/meetings" -> {
                val limit = r.query["limit"]?.toIntOrNull() ?: 20
                val items = store.all().sortedWith(compareByDescending<MeetingStore.Meeting> { it.startedAt.orEmpty() }.thenByDescending { it.id })
                    .take(limit.coerceAtLeast(0))
                    .map { mapOf("id" to it.id, "title" to it.title, "name" to it.name, "status" to it.status, "startedAt" to it.startedAt, "durationSeconds" to it.durationSeconds) }
                json(200, mapOf("items" to items))
            }
            get && r.path == "api/transcribe/status" ->
                json(200, store.transcribing().mapKeys { it.key.toString() }.mapValues { JsonParser.parseString(it.value) })
            get && r.path == "api/meeting/status" -> {
                val m = store.active()
                json(200, if (m == null) mapOf("active" to false) else mapOf(
                    "active" to true, "meetingId" to m.id, "source" to m.source, "folder" to m.id.toString(),
                    "clientId" to m.clientId, "segmentSeqs" to m.segs().map { it.seq }, "segmentCount" to m.contiguous(),
                ))
            }
            get && p.size == 3 && p[1] == "meetings" -> detail(p[2].toIntOrNull())
            get && p.size == 5 && p[1] == "meetings" && p[3] == "files" -> {
                val id = p[2].toIntOrNull() ?: return error(404, "没有这场会议")
                if (store.read(id) == null) return error(404, "没有这场会议")
                if (p[4] !in setOf("summary", "topics", "transcript")) return error(404, "没有 ${p[4]} 这种文件")
                val f = store.file(id, p[4]) ?: return error(404, "这场会议还没有 ${p[4]}")
                Reply(200, textType(f.name), f.readBytes())
            }
            get && p.size == 6 && p[1] == "meetings" && p[3] == "segments" && p[5] == "audio" -> {
                val seq = p[4].toIntOrNull() ?: 0
                val (f, type) = p[2].toIntOrNull()?.let { store.segmentFile(it, seq) }
                    ?: return error(404, "这场会议没有第 $seq 段音频")
                Reply(200, type, f.readBytes())
            }
            post && r.path == "api/meeting/start-phone" ->
                answer(store.start(r.query["clientId"].orEmpty(), r.query["source"].orEmpty(), r.query["startedAt"].orEmpty(), r.query["endedAt"]))
            post && r.path == "api/meeting/segment" -> {
                val seq = r.query["seq"]?.toIntOrNull() ?: return error(400, "seq 不是数字")
                answer(store.segment(r.query["clientId"].orEmpty(), seq, r.contentType, r.body))
            }
            post && r.path == "api/meeting/stop" -> answer(store.stop(r.query["clientId"]))
            post && r.path == "api/meeting/pauses" -> {
                val o = bodyJson(r) ?: return error(400, "请求体不是 JSON")
                val pauses = o.getAsJsonArray("pauses")?.map { val e = it.asJsonObject; MeetingStore.Pause(e["from"].asDouble, e["to"].asDouble) }.orEmpty()
                answer(store.pauses(o["clientId"]?.asString.orEmpty(), pauses))
            }
            else -> error(404, "没有这个接口：${r.method} ${r.path}")
        }
    }

    private fun textType(name: String) = when (name.substringAfterLast('.').lowercase()) {
        "json" -> "application/json; charset=utf-8"
        "md" -> "text/markdown; charset=utf-8"
        "html" -> "text/html; charset=utf-8"
        else -> "text/plain; charset=utf-8"
    }

    private fun detail(id: Int?): Reply {
        val m = id?.let { store.read(it) } ?: return error(404, "没有这场会议")
        // Each segment starts where the one before it ended.
        var t = 0.0
        val segments = m.segs().map { s -> mapOf("index" to s.seq, "start" to t, "end" to t + s.duration, "duration" to s.duration).also { t += s.duration } }
        return json(200, mapOf(
            "id" to m.id, "title" to m.title, "name" to m.name, "startedAt" to m.startedAt, "endedAt" to m.endedAt,
            "durationSeconds" to m.durationSeconds, "status" to m.status, "source" to m.source, "clientId" to m.clientId,
            "pauses" to m.pauses.orEmpty(), "segmentCount" to m.segs().size, "segments" to segments,
        ))
    }

    // ── Pairing ───────────────────────────────────────────────────────────
    private fun bodyJson(r: Req): JsonObject? =
        runCatching { JsonParser.parseString(String(r.body, Charsets.UTF_8)).asJsonObject }.getOrNull()

    private fun claim(r: Req): Reply {
        val o = bodyJson(r) ?: return error(400, "请求体不是 JSON")
        val code = o["code"]?.asString?.trim().orEmpty()
        if (code.isEmpty()) return error(400, "配对码不能为空")
        if (code != pairingCode) return error(403, "配对码不对：请核对电脑上显示的 6 位配对码")
        val name = o["name"]?.asString?.trim().orEmpty().ifEmpty { "mobile" }
        val token = StubCrypto.randomHex(24)
        devices[token] = Device(name)
        println("[echo-stub] paired by code: $name")
        return json(200, mapOf("ok" to true, "token" to token, "name" to name))
    }

    private fun claimV2(r: Req): Reply {
        val o = bodyJson(r) ?: return error(400, "请求体不是 JSON")
        fun f(k: String) = o[k]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val deviceId = f("deviceId"); val devicePub = f("devicePublicKey"); val name = f("name").ifEmpty { "mobile" }
        if (deviceId.isEmpty() || devicePub.isEmpty() || f("proof").isEmpty()) return error(400, "认领请求缺少 deviceId / devicePublicKey / proof")
        val key = synchronized(this) {
            if (secretSpent) return error(403, "这张配对二维码已经用过了：请在电脑上重新生成")
            val proof = runCatching { StubCrypto.unb64(f("proof")) }.getOrDefault(ByteArray(0))
            if (!MessageDigest.isEqual(proof, StubCrypto.hmac(ticketSecret, "$deviceId|$devicePub|$name")))
                return error(403, "配对二维码校验不通过：秘密不对，请重新扫描电脑上的二维码")
            if (runCatching { StubCrypto.deviceIdOf(devicePub) }.getOrNull() != deviceId) return error(400, "deviceId 与设备公钥不符")
            val key = runCatching { StubCrypto.sessionKey(echoKeys.private, devicePub, deviceId) }.getOrNull()
                ?: return error(400, "设备公钥不是 P-256 公钥")
            secretSpent = true
            key
        }
        val token = StubCrypto.randomHex(24)
        devices[token] = Device(name, deviceId, key)
        println("[echo-stub] paired by ticket: $name ($deviceId)")
        val inner = JsonObject().apply {
            addProperty("token", token); addProperty("echoPublicKey", echoPublicKey); addProperty("deviceId", deviceId)
            addProperty("name", name); addProperty("baseUrl", baseUrl)
            if (tlsPin.isNotEmpty()) addProperty("tlsPin", tlsPin)
        }
        return json(200, StubCrypto.seal(key, inner, deviceId))
    }

    // ── api/e2e ───────────────────────────────────────────────────────────
    private fun e2e(body: ByteArray): Reply {
        val env = runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrNull()
            ?: return error(400, "信封不是 JSON")
        val deviceId = env["deviceId"]?.asString.orEmpty()
        val key = devices.values.firstOrNull { it.deviceId == deviceId && it.key != null }?.key
            ?: return error(401, "不认识这台设备：请重新扫码配对")
        val inner = try { StubCrypto.open(key, env) } catch (e: Exception) { return error(400, "信封打不开：${e.javaClass.simpleName}") }
        val sealedReply = { reply: Reply, complete: Boolean? ->
            json(200, StubCrypto.seal(key, JsonObject().apply {
                addProperty("status", reply.status); addProperty("contentType", reply.contentType)
                addProperty("body", StubCrypto.b64(reply.body)); complete?.let { addProperty("complete", it) }
            }, deviceId))
        }
        val part = runCatching { inner["body"]?.asString.orEmpty().let { if (it.isEmpty()) ByteArray(0) else StubCrypto.unb64(it) } }.getOrNull()
            ?: return sealedReply(error(400, "内层 body 不是 Base64"), null)
        if (env["v"].asInt == 2) return sealedReply(runInner(inner, part), null)

        // v3: gather the chunks by uploadId; each but the last is acknowledged with 202 complete=false.
        counters.chunks.incrementAndGet()
        val id = "$deviceId|${env["uploadId"].asString}"
        val count = env["count"].asInt
        val index = env["index"].asInt
        if (count < 1 || index !in 0 until count) return sealedReply(error(400, "分片序号不对：$index/$count"), null)
        val up = uploads.getOrPut(id) { Upload(count, inner) }
        val whole = synchronized(up) {
            if (up.count != count) return sealedReply(error(400, "分片总数前后不一致"), null)
            up.parts[index] = part
            if (up.parts.any { it == null }) null else up.parts.fold(ByteArray(0)) { acc, b -> acc + b!! }
        } ?: return sealedReply(json(202, mapOf("received" to up.parts.count { it != null }, "count" to count)), false)
        uploads.remove(id)
        val total = up.first["total"]?.asLong ?: -1
        val sha = up.first["sha256"]?.asString.orEmpty()
        if (whole.size.toLong() != total || StubCrypto.hex(StubCrypto.sha256(whole)) != sha.lowercase())
            return sealedReply(error(400, "分片拼起来对不上：${whole.size}/$total 字节或 sha256 不符"), true)
        return sealedReply(runInner(up.first, whole), true)
    }

    private fun runInner(inner: JsonObject, body: ByteArray): Reply {
        val path = inner["path"]?.asString.orEmpty().removePrefix("/")
        if (path == "api/e2e" || path.startsWith("api/pair/")) return error(404, "这个接口不走加密信封：$path")
        counters.add(counters.sealed, path)
        val headers = inner.getAsJsonObject("headers") ?: JsonObject()
        return handle(Req(inner["method"]?.asString ?: "GET", path, parseQuery(inner["query"]?.asString),
            headers["authorization"]?.asString, headers["content-type"]?.asString, body))
    }

    companion object {
        /** Starts the stand-in on 127.0.0.1 (port 0 = any free port) and prints its pairing code and ticket. */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataDir: File, https: Boolean = false): EchoStubServer =
            EchoStubServer(dataDir, https).apply {
                listen(port)
                println("[echo-stub] stand-in desktop server on $baseUrl, meetings in ${dataDir.absolutePath}")
                println("[echo-stub] pairing code: $pairingCode")
                println("[echo-stub] pairing ticket: $ticket")
            }

        /** main(port [dataDir] [--https]); the server keeps running after main returns. */
        @JvmStatic
        fun main(args: Array<String>) {
            val https = "--https" in args
            val rest = args.filter { it != "--https" }
            start(rest.getOrNull(0)?.toIntOrNull() ?: 8970, File(rest.getOrNull(1) ?: "stub-data"), https)
        }
    }
}

/** Top-level entry for `java stub.echo.EchoStubServerKt <port> [dataDir] [--https]`. */
fun main(args: Array<String>) = EchoStubServer.main(args)
