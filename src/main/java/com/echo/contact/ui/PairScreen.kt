/*
 * Renders the first-time pairing screen as one Compose function that reads PairViewModel's state
 * flows and keeps the form fields (address, pairing code, device name) in local remembered state.
 * Two routes lead to a pairing attempt. A QR scan result goes to claimV2 together with the current
 * address and name. The connect button sends address, code and name to claim. A separate probe
 * button calls verifyConnection for the typed address, and its answer appears as connectionMessage. When the
 * view-model state becomes Success the screen calls onPaired, an Error state is shown in red, and
 * while Submitting every input and action is disabled.
 */
package com.echo.contact.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.echo.contact.data.ApiClient
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * 首次配对屏。
 *
 * 两条路径并列：
 *   - 填地址 + 配对码
 *   - 扫描桌面端二维码，扫到的内容连同当前地址和设备名交给 claimV2
 *
 * 配对成功后回调 onPaired。失败时留在本屏并显示原因。
 */
@Composable
fun PairScreen(
    onPaired: () -> Unit,
    title: String = "ECHO 超级助理",
) {
    // The pairing state lives in the view model, while the remember-based fields below are reset
    // whenever this composition is recreated.
    val vm: PairViewModel = viewModel()
    val uiState by vm.state.collectAsState()
    val checking by vm.checking.collectAsState()
    val connectionMessage by vm.connectionMessage.collectAsState()
    val lastBaseUrl by vm.initialBaseUrl.collectAsState()
    val notice = rememberStoreNotice()
    // The address starts at a loopback default. It is replaced once by the saved endpoint unless
    // baseUrlTouched is already true. That flag is set by any edit of the address field and is
    // never cleared here.
    var baseUrl by remember { mutableStateOf(ApiClient.DEFAULT_BASE_URL) }
    var baseUrlTouched by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("mobile") }

    // ScanContract returns null contents when the scan is cancelled, so a cancelled or blank scan
    // sends nothing. The address and name passed along are the values current when the result
    // arrives, not when the scan started.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val contents = result.contents
        if (!contents.isNullOrBlank()) {
            // 扫码内容交给 claimV2。
            vm.claimV2(contents, baseUrl, name)
        }
    }

    // 冷启动异步读到上次端点后，仅当用户尚未手改地址时才预填。
    LaunchedEffect(lastBaseUrl) {
        // lastBaseUrl is a delegated property and cannot be smart-cast. Copying it into a local
        // val lets the isNullOrBlank check narrow it to a non-null String for the assignment.
        val saved = lastBaseUrl
        if (!saved.isNullOrBlank() && !baseUrlTouched) {
            baseUrl = saved
        }
    }

    // Keyed on uiState, so onPaired fires once when the state changes to Success rather than on
    // every recomposition. If the state stays Success, later recompositions do not call it again.
    LaunchedEffect(uiState) {
        if (uiState is PairUiState.Success) onPaired()
    }

    // Recomputed on each recomposition. It gates all three text fields, the scan button and both
    // action buttons.
    val submitting = uiState is PairUiState.Submitting

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text(
                "在这台手机上连接你的 ECHO",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Keystore 状态提示（不可用时降级为明文 / 恢复后建议重配对）。
            if (notice.degraded || notice.repairSuggested) {
                // When both flags are set, degraded wins: the title and body below test degraded
                // first.
                Spacer(Modifier.height(16.dp))
                KeystoreNoticeBanner(
                    title = if (notice.degraded) "凭据未受硬件保护" else "建议重新配对",
                    text = if (notice.degraded) {
                        "本机密钥库不可用，配对后凭据会以本地明文保存；传输层加密仍在生效，但本地存储不受硬件保护。"
                    } else {
                        "本机密钥库已恢复。此前保存的凭据仍是本地明文（未自动删除）；重新配对后凭据会回到硬件保护。"
                    },
                )
            }

            Spacer(Modifier.height(28.dp))
            // Any keystroke here sets baseUrlTouched before the value changes, so a late-arriving
            // saved endpoint can no longer overwrite what the user typed.
            OutlinedTextField(
                value = baseUrl,
                onValueChange = {
                    baseUrlTouched = true
                    baseUrl = it
                },
                singleLine = true,
                enabled = !submitting,
                label = { Text("ECHO 电脑地址") },
                placeholder = { Text("https://192.168.1.23:8970") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Text(
                "手机要填电脑的局域网 IP（127.0.0.1 在手机上指手机自己），局域网必须用 https。电脑开了「允许局域网访问」时默认是 https（自签证书）：请用扫码配对，证书指纹就在二维码里；手输配对码没法验证自签证书。USB 调试可先执行 adb reverse tcp:8970 tcp:8970，并在电脑上把「允许局域网访问」切成 lan、「本机服务 TLS」设为 selfsigned，再用 https://127.0.0.1:8970。",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                "连不上电脑时（公司网里手机与电脑互通受限）：在电脑上打开「允许手机经后端中转」，把面板显示的那串中继地址填到这里（形如 https://后端/v1/relay/…/）。",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(12.dp))
            // The scanner only looks for QR codes. Its result comes back through scanLauncher
            // above, not through this click handler.
            OutlinedButton(
                onClick = {
                    scanLauncher.launch(
                        ScanOptions()
                            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                            .setPrompt("扫描桌面端配对二维码")
                            .setBeepEnabled(false)
                            .setOrientationLocked(false),
                    )
                },
                enabled = !submitting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("扫描桌面端二维码") }

            Spacer(Modifier.height(8.dp))
            // NumberPassword only chooses the keyboard and does not filter input. The code is
            // passed to claim exactly as typed, with no length or digit check here.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                singleLine = true,
                enabled = !submitting,
                label = { Text("配对码") },
                placeholder = { Text("6 位配对码") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            )

            Spacer(Modifier.height(12.dp))
            // The name field may be left blank; neither claim nor claimV2 is gated on it here.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                singleLine = true,
                enabled = !submitting,
                label = { Text("这台设备的名字") },
                modifier = Modifier.fillMaxWidth(),
            )

            Spacer(Modifier.height(20.dp))
            // 刷新 + 连接并排。
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Probe stays disabled while checking is true, so this button can start only one
                // probe at a time. It does not require a non-blank address.
                OutlinedButton(
                    onClick = { vm.verifyConnection(baseUrl) },
                    enabled = !submitting && !checking,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(if (checking) "验证中…" else "刷新")
                }
                // Connect needs both a non-blank address and a non-blank code. Whitespace-only
                // values count as blank and keep the button disabled.
                Button(
                    onClick = { vm.claim(baseUrl, code, name) },
                    enabled = !submitting && baseUrl.isNotBlank() && code.isNotBlank(),
                    modifier = Modifier.weight(1f),
                ) {
                    // While submitting, a small spinner replaces the button label so the button
                    // keeps its size. A larger spinner is also shown below the row.
                    if (submitting) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                    } else {
                        Text("连接电脑")
                    }
                }
            }
            if (submitting) {
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator()
            }

            // 刷新结果。
            if (connectionMessage != null) {
                Spacer(Modifier.height(16.dp))
                // The !! is needed because the delegated property cannot be smart-cast after the
                // null check above. The value is read again from state here.
                Text(
                    connectionMessage!!,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The safe cast yields null for every state except Error. Error text therefore shows
            // only while the view model is in Error, and it sits below any probe message.
            val err = uiState as? PairUiState.Error
            if (err != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    err.message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            Spacer(Modifier.height(24.dp))
            // This row holds only the hint text followed by a 4dp spacer.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "配对码在电脑端 ECHO 面板里生成",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.width(4.dp))
            }
        }
    }
}
