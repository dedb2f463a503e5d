/*
 * Shared harness for the app's Robolectric tests. StubRule starts an EchoStubServer on a temporary
 * data folder and can pair the app with it; meeting writes one meeting folder; and extension
 * helpers wait for text and simulate a QR scan. pairByCode pairs without the UI by calling the
 * server's handler directly. MicServiceHost runs MeetingMicService by hand, since Robolectric only
 * records started services.
 */
package com.echo.contact.pair

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.echo.contact.data.ApiClient
import com.echo.contact.data.PairStore
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.service.MeetingMicService
import com.echo.contact.start.screenTexts
import com.echo.contact.ui.PairUiState
import com.echo.contact.ui.PairViewModel
import com.google.gson.JsonParser
import com.google.zxing.client.android.Intents
import java.io.File
import java.nio.file.Files
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stub.echo.EchoStubServer

/**
 * The stand-in desktop server for one test, the phone unpaired at start; [pair] "code" or "ticket"
 * pairs it first through PairViewModel (the app's own pairing), [store] fills the data folder.
 */
class StubRule(private val https: Boolean = false, private val pair: String = "", private val store: (File) -> Unit = {}) : ExternalResource() {
    // Set in before; reading it earlier throws, because it is lateinit.
    lateinit var server: EchoStubServer
    private lateinit var dir: File

    // Stored pairing and the ApiClient cache are cleared before the server starts, so nothing from
    // an earlier server carries over. The store callback fills the folder before the server serves
    // it.
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        PairStore.clear(app)
        ApiClient.clearCache()
        dir = Files.createTempDirectory("echo-stub").toFile().also(store)
        // Port 0 asks for any free port.
        server = EchoStubServer.start(0, dir, https)
        // A pair value other than empty or code pairs by ticket.
        if (pair.isEmpty()) return
        val vm = PairViewModel(app)
        if (pair == "code") vm.claim(server.baseUrl, server.pairingCode, "测试手机") else vm.claimV2(server.ticket, "", "测试手机")
        // Polls for up to 15 s. An Error state or the deadline fails the rule through check, and
        // each pass idles the main looper so posted state updates run.
        val end = System.currentTimeMillis() + 15_000
        while (vm.state.value !is PairUiState.Success) {
            check(vm.state.value !is PairUiState.Error && System.currentTimeMillis() < end) { "pairing: ${vm.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    override fun after() {
        server.stop()
        dir.deleteRecursively()
    }
}

/**
 * Creates dir/id and writes meeting.json plus each name-to-text pair. Existing files are
 * overwritten, which tests use to change data between refreshes.
 */
fun meeting(dir: File, id: Int, json: String, vararg files: Pair<String, String>) {
    File(dir, "$id").mkdirs()
    File(dir, "$id/meeting.json").writeText(json)
    files.forEach { (name, text) -> File(dir, "$id/$name").writeText(text) }
}

/**
 * Waits up to 15 s for any node with the text. On timeout it rethrows as an AssertionError that
 * lists the on-screen texts and keeps the timeout as the cause.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    try { waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
    catch (e: Throwable) { throw AssertionError("no '$text' on screen: " + screenTexts(), e) }

/** Taps 扫描桌面端二维码 and hands the scanner's result (the host's part) back to the activity. */
fun AndroidComposeTestRule<*, LiteMainActivity>.scan(contents: String) {
    onNodeWithText("扫描桌面端二维码").performClick()
    val shadow = shadowOf(activity)
    // The scan button starts the scanner for a result. The recorded intent is answered with
    // RESULT_OK and the contents under the scanner library's result key.
    val started = shadow.nextStartedActivityForResult
    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
}

/** Pairs the phone with [server] as "phone" through its code claim, without the pair screen. */
fun pairByCode(server: EchoStubServer) {
    // Calls the server's request handler in process rather than over the network, then saves the
    // returned token the way a finished claim would.
    val body = """{"code":"${server.pairingCode}","name":"phone"}""".toByteArray()
    val reply = server.handle(EchoStubServer.Req("POST", "api/pair/claim", emptyMap(), null, "application/json", body))
    val token = JsonParser.parseString(String(reply.body)).asJsonObject["token"].asString
    PairStore.save(RuntimeEnvironment.getApplication(), server.baseUrl, token, "phone")
}

/** The host's part: hands the service intents the app started to one running MeetingMicService (a new one once it stopped itself). */
class MicServiceHost {
    /**
     * Controller for the current service instance; it is null until the first delivery.
     */
    private var service: ServiceController<MeetingMicService>? = null
    val stoppedBySelf: Boolean get() = service?.let { shadowOf(it.get()).isStoppedBySelf } == true

    /**
     * Drains every started service intent. Each goes to the existing instance unless that instance
     * stopped itself, in which case a new one is built and created; onStartCommand then runs with
     * flags 0 and start id 1.
     */
    fun deliver() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: return
            val c = service?.takeUnless { stoppedBySelf } ?: Robolectric.buildService(MeetingMicService::class.java, i).create().also { service = it }
            c.withIntent(i).startCommand(0, 1)
        }
    }
}
