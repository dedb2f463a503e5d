/*
 * Drives phone pairing for the UI: claim() sends a typed pairing code to a backend address, while
 * claimV2() decodes a scanned JSON ticket, generates a device key pair, proves it knows the ticket
 * secret with an HMAC and opens the encrypted reply. Both paths report only through the state
 * flow, going from Submitting to Success or Error. They save through PairStore only after the
 * address to be stored passes ApiClient.baseUrlProblem. verifyConnection() is a separate health
 * probe with its own message and checking flows. claimV2 relies on buildClaim running before
 * unwrapEnvelope, because buildClaim leaves the session key in claimKey for opening the reply.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.echo.contact.data.ApiClient
import com.echo.contact.data.E2E
import com.echo.contact.data.EchoTlsPinException
import com.echo.contact.data.PairStore
import com.echo.contact.data.dto.PairClaimRequest
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URI
import java.security.KeyPair
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 通过配对码（输入或扫码）认领一部手机，换取长期设备 token。
 */
class PairViewModel(app: Application) : BaseViewModel(app) {

    private val _state = MutableStateFlow<PairUiState>(PairUiState.Idle)
    val state: StateFlow<PairUiState> = _state.asStateFlow()

    /**
     * 「检测连接」的结果文案：成功写状态码，失败写原因；null 表示未检测，空串表示检测中。
     */
    private val _connectionMessage = MutableStateFlow<String?>(null)
    val connectionMessage: StateFlow<String?> = _connectionMessage.asStateFlow()

    /**
     * True from the moment a probe starts until its coroutine ends; verifyConnection reads it to
     * refuse a second probe in the meantime.
     */
    private val _checking = MutableStateFlow(false)
    val checking: StateFlow<Boolean> = _checking.asStateFlow()

    /**
     * 手动配对页预填的后端地址。
     */
    private val _initialBaseUrl = MutableStateFlow<String?>(null)
    val initialBaseUrl: StateFlow<String?> = _initialBaseUrl.asStateFlow()

    /**
     * Reads the last saved address on the IO dispatcher, so initialBaseUrl stays null until that
     * finishes and can arrive after the form is shown.
     */
    init {
        viewModelScope.launch {
            _initialBaseUrl.value = withContext(Dispatchers.IO) { resolveSuggestedBase() }
        }
    }

    /** 检测后端连通性（请求 health 接口）。 */
    fun verifyConnection(baseUrl: String) {
        // A probe already in flight makes this call a no-op, so repeated taps do not start
        // parallel requests.
        if (_checking.value) return
        val base = baseUrl.trim().trimEnd('/')
        val problem = if (base.isBlank()) "请先填写后端地址"
        else ApiClient.baseUrlProblem(base)
        if (problem != null) {
            _connectionMessage.value = problem
            return
        }
        _checking.value = true
        // An empty string marks the probe as running, so the UI can tell it apart from null (never
        // checked).
        _connectionMessage.value = ""
        viewModelScope.launch {
            try {
                val api = ApiClient.create(base)
                val resp = api.health()
                // A non-2xx answer does not throw here; it is shown with its status so the user
                // still learns the host is reachable.
                _connectionMessage.value = if (resp.isSuccessful) {
                    "${resp.code()}"
                } else {
                    "通了，但后端返回 HTTP ${resp.code()}"
                }
            } catch (e: IOException) {
                _connectionMessage.value = "${e.message}"
            } catch (e: Exception) {
                _connectionMessage.value = "${e.message}"
            }
            // Both catches absorb failures, so this reset also runs after a failed request and the
            // next probe is allowed.
            _checking.value = false
        }
    }

    /**
     * E2E 扫码配对：解码二维码票据，生成设备密钥对并认领，
     * 换回的设备 token 与中继地址存到本机。
     */
    fun claimV2(ticketText: String, fallbackBaseUrl: String, name: String) {
        // Blank input fails at once, without touching the network or entering Submitting.
        val text = ticketText.trim()
        if (text.isBlank()) {
            _state.value = PairUiState.Error("二维码内容为空")
            return
        }
        _state.value = PairUiState.Submitting
        viewModelScope.launch {
            // Starts as the fallback so the connection-failure message can name an address even if
            // the failure comes before the ticket is read.
            var triedBase = fallbackBaseUrl.trim().trimEnd('/')
            try {
                // 解码票据放到默认后台调度器，别卡主线程。
                val ticket = withContext(Dispatchers.Default) { loadTicket(text) }
                val base = ticket.relay.ifBlank { fallbackBaseUrl }.trim().trimEnd('/')
                triedBase = base
                // This IllegalArgumentException lands in the generic catch and is shown as a scan
                // failure.
                if (base.isBlank()) throw IllegalArgumentException("二维码里没有中继地址")
                // An unusable address ends the attempt before any key is generated.
                ApiClient.baseUrlProblem(base)?.let {
                    _state.value = PairUiState.Error(it)
                    return@launch
                }
                // 直连 ECHO（无 host 或 host 为 local）时用票据里的 local tls_pin 固定证书。
                val isLocal = ticket.host.isBlank() || ticket.host == "local"
                // E.g. host "local" or "" connects with the ticket pin, while any other host
                // connects with no pin (null).
                val pinForConnect = if (isLocal) ticket.localTlsPin else null

                // 设备密钥生成与 claim 构造放到后台调度器。
                val deviceKey = withContext(Dispatchers.Default) { E2E.generateDeviceKey() }
                // Must run before unwrapEnvelope, because buildClaim stores the session key in
                // claimKey.
                val claim = withContext(Dispatchers.Default) { buildClaim(ticket, name, deviceKey) }

                val api = ApiClient.create(base, tlsPin = pinForConnect)
                val resp = api.pairClaimV2(claim)
                val body = resp.body()
                // A refused claim or an empty body is turned into text by parseError, and nothing
                // is stored.
                if (!resp.isSuccessful || body == null) {
                    _state.value = PairUiState.Error(parseError(resp))
                    return@launch
                }
                // 解开信封，离开主线程。
                val ann = withContext(Dispatchers.Default) { unwrapEnvelope(body) }
                // A missing or blank token aborts through the generic catch before anything is
                // saved.
                val token = ann.get("token")?.asString.orEmpty()
                if (token.isBlank()) throw IllegalStateException("后端没有返回手机 token")
                val echoPub = ann.get("echoPublicKey")?.asString ?: ticket.echoPublicKey
                val devicePub = E2E.publicToStorage(deviceKey.public)
                // Without a deviceId in the reply, it is derived from the device public key the
                // same way buildClaim did, so both values agree.
                val deviceId = ann.get("deviceId")?.asString ?: E2E.deviceId(devicePub)
                val push = ann.getAsJsonObject("")
                // 票据没带中继地址时，用后端给的 baseUrl，再退用当前基址。
                val relayStored = ticket.relay.ifBlank { ann.get("baseUrl")?.asString.orEmpty() }
                    .ifBlank { base }.trim().trimEnd('/')
                // The desktop has already accepted the claim here, yet nothing is saved, so the
                // user is told to generate a new code.
                ApiClient.baseUrlProblem(relayStored)?.let {
                    _state.value = PairUiState.Error("配对已完成，但后端给的地址不能直接使用：$it。请确认电脑端已开启 https（TLS）后重新生成配对码。")
                    return@launch
                }
                // local tls_pin：优先用中继公告里给回来的，缺省再用票据里的；
                // 只有直连 ECHO 才需要，并绑到地址的 host 上。
                val localPin = if (isLocal) {
                    // E.g. a reply tlsPin that is absent or "" gives the ticket pin, while a reply
                    // pin "ab12" overrides it; relayed pairings store "".
                    ann.get("tlsPin")?.asString?.ifBlank { ticket.localTlsPin } ?: ticket.localTlsPin
                } else ""
                val pinnedHost = if (localPin.isBlank()) "" else {
                    runCatching { URI(relayStored).host ?: "" }.getOrDefault("")
                }
                // Stores the device private key next to the token; the name comes from the reply
                // first, then the trimmed input, then "mobile".
                PairStore.saveE2E(getApplication(), baseUrl = relayStored, token = token,
                    name = ann.get("name")?.asString ?: name.trim().ifBlank { "mobile" },
                    echoPublicKey = echoPub, deviceId = deviceId,
                    devicePrivateKey = E2E.privateToStorage(deviceKey.private),
                    devicePublicKey = devicePub,
                    ttsUrl = push?.get("baseUrl")?.asString.orEmpty(),
                    ttsToken = push?.get("token")?.asString.orEmpty(),
                    ttsTlsPin = push?.get("tlsPin")?.asString.orEmpty(),
                    tlsPin = localPin, tlsPinHost = pinnedHost)
                _state.value = PairUiState.Success
            } catch (e: HttpException) {
                // These handlers are matched before the IOException and Exception handlers below,
                // so these failures get their own messages.
                _state.value = PairUiState.Error(parseHttp(e))
            } catch (e: EchoTlsPinException) {
                // 证书不匹配时提示重新配对。
                _state.value = PairUiState.Error(e.message ?: "证书不匹配，需要重新配对")
            } catch (e: IOException) {
                // 连不上时提示改用中转或手填中继地址。
                _state.value = PairUiState.Error(
                    "${triedBase.ifBlank { "二维码里的地址" }}${e.message}）。" +
                    "若这是电脑的局域网地址，手机和电脑可能不在同一网段——" +
                    "在电脑面板打开「允许手机经后端中转」后重新扫码，或把中继地址填到「后端地址」再输配对码。",
                )
            } catch (e: Exception) {
                // Reached by ticket parse errors, a missing relay, a missing token and a missing
                // claimKey alike.
                _state.value = PairUiState.Error("扫码配对失败：${e.message}")
            }
        }
    }

    /** 上次保存的后端地址（手动配对页预填）；没配过为 null。 */
    private fun resolveSuggestedBase(): String? = PairStore.baseUrl(getApplication())

    /**
     * Ticket text (what the desktop shows in its QR code) is one JSON object:
     *   {"echoPublicKey": "<E2E public key text>", "secret": "<one-time secret>",
     *    "relay": "<base address, optional>", "host": "<"" or "local" = direct to the desktop, else relayed>",
     *    "localTlsPin": "<SHA-256 hex of the desktop's https certificate, optional>"}
     * e.g. {"echoPublicKey":"MFkwEwYH...","secret":"k3...","relay":"https://127.0.0.1:8970","host":"local","localTlsPin":"9f86..."}
     * The claim (POST api/pair/claim-v2, built by [buildClaim]) is
     *   {"deviceId", "devicePublicKey", "name", "proof": B64(HMAC-SHA256(key = UTF-8 secret,
     *    msg = UTF-8 deviceId + "|" + devicePublicKey + "|" + name))}.
     * The desktop checks the proof with its unused secret (then spends it), keeps the device key and
     * answers with a v2 envelope (see E2E) under that device's session key whose inner is
     *   {"token", "echoPublicKey", "deviceId", "name", "baseUrl"?, "tlsPin"?}; a refused claim is 4xx {detail}.
     */
    internal data class PairTicket(
        val relay: String,
        val host: String,
        val localTlsPin: String,
        val echoPublicKey: String,
        val secret: String,
    )

    /**
     * Requires a JSON object; malformed text or a non-object throws, and claimV2 reports that
     * through its generic catch.
     */
    internal fun loadTicket(text: String): PairTicket {
        val o = JsonParser.parseString(text).asJsonObject
        // Missing, null, array and object fields all read as "", and string values are trimmed.
        fun field(k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val ticket = PairTicket(field("relay"), field("host"), field("localTlsPin"), field("echoPublicKey"), field("secret"))
        // Only the public key and the secret are mandatory; relay, host and pin may be empty.
        require(ticket.echoPublicKey.isNotBlank() && ticket.secret.isNotBlank()) { "二维码不是 ECHO 的配对票据" }
        return ticket
    }

    /** 认领时算出的会话密钥，[unwrapEnvelope] 用它解开后端的回包。 */
    @Volatile private var claimKey: ByteArray? = null

    /**
     * Runs on Dispatchers.Default while claimV2 waits; the volatile claimKey write is visible when
     * unwrapEnvelope later runs on another thread.
     */
    internal fun buildClaim(ticket: PairTicket, name: String, deviceKey: KeyPair): JsonObject {
        val devicePub = E2E.publicToStorage(deviceKey.public)
        val deviceId = E2E.deviceId(devicePub)
        // The same normalised name goes into both the proof and the name property, so the desktop
        // can recompute an identical message.
        val deviceName = name.trim().ifBlank { "mobile" }
        claimKey = E2E.sessionKey(deviceKey.private, ticket.echoPublicKey, deviceId)
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ticket.secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // E.g. deviceId "d1", key text "K" and name "mobile" sign the UTF-8 bytes of
        // "d1|K|mobile", with the secret as the HMAC key.
        val proof = mac.doFinal("$deviceId|$devicePub|$deviceName".toByteArray(Charsets.UTF_8))
        return JsonObject().apply {
            addProperty("deviceId", deviceId)
            addProperty("devicePublicKey", devicePub)
            addProperty("name", deviceName)
            addProperty("proof", Base64.getEncoder().encodeToString(proof))
        }
    }

    /**
     * Throws IllegalStateException if this ViewModel has not built a claim yet.
     */
    internal fun unwrapEnvelope(body: JsonObject): JsonObject =
        E2E.openEnvelope(checkNotNull(claimKey) { "claim not built" }, body)

    fun claim(baseUrl: String, code: String, name: String) {
        val base = baseUrl.trim().trimEnd('/')
        val pairCode = code.trim()
        // Both values are trimmed first, so whitespace-only input is rejected just like empty
        // input.
        if (base.isBlank() || pairCode.isBlank()) {
            _state.value = PairUiState.Error("后端地址与配对码都不能为空")
            return
        }
        // The address is checked before Submitting is set, so a bad address never enters that
        // state.
        ApiClient.baseUrlProblem(base)?.let {
            _state.value = PairUiState.Error(it)
            return
        }
        _state.value = PairUiState.Submitting
        viewModelScope.launch {
            try {
                val api = ApiClient.create(base)
                val resp = api.pairClaim(
                    PairClaimRequest(code = pairCode, name = name.trim().ifBlank { "mobile" }),
                )
                val body = resp.body()
                // A 2xx answer alone is not enough: body.ok must also be true and the token
                // non-blank.
                if (resp.isSuccessful && body != null && body.ok && !body.token.isNullOrBlank()) {
                    // 后端没给 baseUrl 时沿用输入的地址。
                    val storedBase = (body.baseUrl?.takeUnless { it.isBlank() } ?: base).trim().trimEnd('/')
                    // Same guard as in claimV2: a claim the backend accepted is still not saved
                    // when its address fails the check.
                    ApiClient.baseUrlProblem(storedBase)?.let {
                        _state.value = PairUiState.Error(
                            "配对已完成，但后端给的地址不能直接使用：$it。请确认电脑端已开启 https（TLS）后重新生成配对码。"
                        )
                        return@launch
                    }
                    PairStore.save(
                        getApplication(),
                        baseUrl = storedBase,
                        token = body.token,
                        name = body.name ?: name.trim().ifBlank { "mobile" },
                    )
                    _state.value = PairUiState.Success
                } else {
                    // 失败时优先显示后端给的 note，其次 HTTP 错误。
                    val msg = body?.note
                        ?: if (resp.isSuccessful) "配对失败：后端未返回令牌" else parseError(resp)
                    _state.value = PairUiState.Error(msg)
                }
            } catch (e: HttpException) {
                _state.value = PairUiState.Error(parseHttp(e))
            } catch (e: SSLException) {
                _state.value = PairUiState.Error(
                    "这台 ECHO 用的是自签 https，手输配对码无法验证证书。请改用「扫码配对」——证书指纹在二维码里，不会退回明文。"
                )
            } catch (e: IOException) {
                _state.value = PairUiState.Error("${e.message}")
            } catch (e: Exception) {
                _state.value = PairUiState.Error("${e.message}")
            }
        }
    }
}
