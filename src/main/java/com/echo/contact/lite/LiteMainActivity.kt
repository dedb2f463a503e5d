/*
 * Drives the lite app's single screen tree. A saved route string picks which screen is shown.
 * Starting a recording must pass pairing, then notification permission, then microphone
 * permission, before the view model starts recording and the route switches. The view model
 * supplies pairing state and a stream of one-time events (snackbar messages and HTML share
 * requests), and the microphone service's state sets the wording of the exit dialog. Back presses
 * and both dialogs only change local flags and the route, while sharing hands a file to the system
 * chooser through a content URI.
 */
package com.echo.contact.lite

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.echo.contact.service.EventNotify
import com.echo.contact.service.MeetingMicService
import com.echo.contact.ui.PairScreen
import com.echo.contact.ui.theme.EchoPalette
import java.io.File
import kotlinx.coroutines.launch

/**
 * Routes are plain strings kept in rememberSaveable, so the current screen survives configuration
 * changes; any value the when below does not match, ROUTE_HOME included, shows the home screen.
 */
private const val ROUTE_HOME = "home"
private const val ROUTE_RECORDING = "recording"
private const val ROUTE_DETAIL = "detail"
private const val ROUTE_PAIR = "pair"
private const val ROUTE_SETTINGS = "settings"
/**
 * Passed as the title of the pair screen.
 */
const val LITE_TITLE = "ECHO 精简版"

/**
 * 主界面总开关。先用“是否配对”决定能不能开录，
 * 再用 Android 权限分步申请，随后才进入录音页。
 */
@Composable
fun LiteRoot(vm: LiteViewModel = viewModel()) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val pair by vm.pair.collectAsState()
    val mic by MeetingMicService.state.collectAsState()

    // detailId and askedRecord are saveable as well, while the two dialog flags use plain remember
    // and fall back to closed if the composition is recreated.
    var route by rememberSaveable { mutableStateOf(ROUTE_HOME) }
    var detailId by rememberSaveable { mutableIntStateOf(0) }
    var showExitDialog by remember { mutableStateOf(false) }
    // Becomes true only after a denied microphone request; from then on a missing microphone
    // permission opens the settings dialog instead of launching the request again.
    var askedRecord by rememberSaveable { mutableStateOf(false) }
    var showMicSettings by remember { mutableStateOf(false) }

    // The view model is told to start before the route changes, so the recording screen opens on a
    // session that has already begun.
    fun goRecording() {
        vm.startRecording()
        route = ROUTE_RECORDING
    }

    // 麦克风权限和通知权限都通过 ActivityResultContracts 申请。
    val recordPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) goRecording()
        else {
            askedRecord = true
            scope.launch { snackbar.showSnackbar("需要麦克风权限才能开始录音") }
        }
    }
    fun requestRecordPermission() {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) goRecording()
        else recordPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
    // The result is ignored: granted or denied, the flow always moves on to the microphone check,
    // so declining notifications never blocks recording.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { requestRecordPermission() }
    // Checks run in order: pairing, then the earlier-denial shortcut, then the step from
    // LiteStartFlow.next; each branch that launches a request returns, and recording then starts
    // from that launcher's callback.
    fun beginRecording() {
        if (!pair.paired) {
            scope.launch { snackbar.showSnackbar("先在电脑上配对，再开始录音") }
            route = ROUTE_PAIR
            return
        }
        // The runtime notification permission only exists from API 33; below that this is always
        // false.
        val needsNotification = Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
        val hasRecord = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // 麦克风权限被拒绝过之后，再调用 launcher 可能不会弹窗，
        // 只能让用户去系统设置里打开麦克风权限。
        if (!hasRecord && askedRecord) {
            showMicSettings = true
            return
        }
        // For example, with both permissions already granted on API 33, needsNotification is false
        // and hasRecord is true; the branch taken is whatever next returns for that pair.
        when (LiteStartFlow.next(needsNotification, hasRecord)) {
            LiteStartFlow.Step.AskNotification -> {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                return
            }

            LiteStartFlow.Step.AskRecord -> {
                requestRecordPermission()
                return
            }

            LiteStartFlow.Step.Start -> goRecording()

            else -> {}
        }
    }

    // 一次性事件单独收集，界面只负责显示提示和分享文件。
    LaunchedEffect(Unit) {
        // One collector lives as long as this composable because the effect is keyed on Unit; each
        // snackbar runs in its own child coroutine, since showSnackbar suspends until dismissed
        // and would otherwise hold up later events.
        vm.events.collect { e ->
            when (e) {
                is LiteUiEvent.Message -> launch { snackbar.showSnackbar(e.text) }

                is LiteUiEvent.Share -> sendShare(context, e.file, e.text)
            }
        }
    }

    // 系统返回键始终先回到首页；只有录音中退出才二次确认，避免误停正在收音的麦克风。
    BackHandler(
        enabled = route != ROUTE_HOME, onBack =
            {
                if (route == ROUTE_RECORDING) showExitDialog = true
                else route = ROUTE_HOME
            }
    )

    Box(
        Modifier
            .fillMaxSize()
            .background(EchoPalette.bg)
    ) {
        when (route) {
            ROUTE_PAIR -> PairScreen(
                onPaired = { vm.onPaired(); route = ROUTE_HOME },
                title = LITE_TITLE,
            )

            // Exiting through onExitRequest goes through the exit dialog, while onFinished
            // switches the route without touching the recording.
            ROUTE_RECORDING -> LiteRecordingScreen(
                vm = vm,
                onExitRequest = { showExitDialog = true },
                onFinished = { route = ROUTE_HOME })

            // detailId is set together with vm.openMeeting in the home screen's callback before
            // this route is chosen.
            ROUTE_DETAIL -> LiteMeetingDetailScreen(vm, detailId) { route = ROUTE_HOME }
            ROUTE_SETTINGS -> LiteSettingsScreen(
                vm = vm,
                onBack = { route = ROUTE_HOME },
                onRepair = { route = ROUTE_PAIR },
            )
            else -> LiteHomeScreen(
                vm,
                onStartRecording = {
                    beginRecording()
                },
                onOpenRecording = { route = ROUTE_RECORDING },
                onOpenMeeting = { id -> detailId = id; vm.openMeeting(id); route = ROUTE_DETAIL },
                onOpenSettings = { route = ROUTE_SETTINGS },
                onOpenPair = { route = ROUTE_PAIR },
            )
        }
        // Placed after the when inside the Box so it draws above whichever screen is shown.
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // Opening settings only leaves the app; nothing here rechecks the permission on return, so
    // recording starts on the next press of start, when hasRecord is true and the shortcut is
    // skipped.
    if (showMicSettings) AlertDialog(
        onDismissRequest = { showMicSettings = false },
        title = { Text("需要麦克风权限") },
        text = { Text("上次的麦克风授权没有开启，请到系统设置里打开 ECHO 的麦克风权限后回来开始录音。") },
        confirmButton = {
            TextButton(onClick = {
                showMicSettings = false
                // 直接打开本应用条目，用户不需要在系统设置列表里翻找。
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null)
                    )
                )
            }) { Text("打开设置") }
        },
        dismissButton = { TextButton(onClick = { showMicSettings = false }) { Text("取消") } },
    )

    // Confirm stops recording through the view model and then goes home; dismiss only goes home,
    // leaving the microphone service running if it is active. The message and the dismiss label
    // both switch on mic.active.
    if (showExitDialog) AlertDialog(
        onDismissRequest = { showExitDialog = false },
        title = { Text("退出录音？") },
        text = {
            Text(
                if (mic.active) "「结束并保留」会保留已录的音频并传给电脑；「继续录音」会退到后台，录音不会停。" else "录音已经停了，可以回到主页。"
            )
        },
        confirmButton = {
            TextButton(onClick = {
                showExitDialog = false
                vm.stopRecording(); route = ROUTE_HOME
            }) { Text("结束并保留") }
        },
        dismissButton = {
            TextButton(onClick = {
                showExitDialog = false
                route = ROUTE_HOME
            }) { Text(if (mic.active) "继续录音" else "返回主页") }
        },
    )
}

/** 通过系统分享面板发送会议纪要 HTML 文件。 */
private fun sendShare(context: Context, file: File, text: String) {
    // The authority is the package name plus ".fileprovider" and must match a declared
    // FileProvider; getUriForFile throws if the file lies outside that provider's configured
    // paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/html"; putExtra(Intent.EXTRA_STREAM, uri); putExtra(Intent.EXTRA_TEXT, text)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The read grant flag covers URIs in the intent's data or ClipData, not EXTRA_STREAM by
        // itself, so setting clipData lets the chosen app open the file.
        clipData = ClipData.newUri(context.contentResolver, "meeting-html", uri)
    }
    context.startActivity(
        Intent.createChooser(send, "分享会议纪要").apply {
            // Starting an activity from a context that is not an Activity requires the new-task
            // flag.
            if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
}

/** The launcher: the lite screen tree inside a MaterialTheme built from [EchoPalette]. */
class LiteMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        consumeNotificationTap(intent)
        setContent {
            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = EchoPalette.accent,
                    background = EchoPalette.bg,
                    surface = EchoPalette.card,
                    onBackground = EchoPalette.text,
                    onSurface = EchoPalette.text,
                    error = EchoPalette.red,
                    errorContainer = EchoPalette.errorContainer,
                )
            ) { LiteRoot() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeNotificationTap(intent)
    }

    /** A notification tap counts once: its one-time token is consumed here. */
    private fun consumeNotificationTap(intent: Intent?): Boolean =
        intent?.action == EventNotify.ACTION_OPEN_NOTIFICATION &&
            EventNotify.consumeNotificationToken(this, intent.getStringExtra(EventNotify.EXTRA_TOKEN))
}
