/*
 * Shared Compose building blocks and label mappers for the contact app's screens. EchoCard is the
 * bordered, rounded, full-width container that ErrorCard, KeystoreNoticeBanner and CommandRow
 * fill. Inside it, CardHeader lays out a StatusDot, a title and optional trailing text, and
 * MutedLine gives small ellipsized secondary text. The string mappers turn raw component, status
 * and command-status codes into Chinese labels and colours, and fall back to the raw code when
 * they don't recognise it. rememberStoreNotice shows an empty notice until an IO-thread read
 * replaces it, and SpeakNoteLine asks its caller to clear a note after a fixed delay.
 */
package com.echo.contact.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.echo.contact.data.PairStore
import com.echo.contact.data.dto.CommandItem
import com.echo.contact.service.SpeakPlan
import com.echo.contact.ui.theme.EchoPalette

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 「朗读最近回复」备注行在界面上驻留多久（毫秒）后自行消失 */
const val SPEAK_NOTE_VISIBLE_MS = 8000L

/**
 * The size is taken in dp, so the default draws a 10dp filled circle, and CommandRow passes 8 for
 * a smaller one.
 */
@Composable
fun StatusDot(color: Color, size: Int = 10) {
    Box(
        Modifier
            .size(size.dp)
            .background(color, CircleShape)
    )
}

/**
 * The caller's message is shown in full, with no line limit. The fixed troubleshooting hint below
 * it goes through MutedLine, so it is cut with an ellipsis after three lines.
 */
@Composable
fun ErrorCard(message: String) {
    EchoCard(container = EchoPalette.errorContainer) {
        Column {
            CardHeader("连不上 ECHO", EchoPalette.red)
            Spacer(Modifier.height(4.dp))
            Text(message, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(4.dp))
            MutedLine(
                "检查：手机和电脑同一 Wi-Fi？电脑防火墙放行了 8970？或者在电脑上开「允许手机经后端中转」、把中继地址填到配对页。"
            )
        }
    }
}

/**
 * “密钥保存方式”提醒条：标题 + 说明文字。
 */
@Composable
fun KeystoreNoticeBanner(title: String, text: String) {
    EchoCard(container = EchoPalette.warningContainer) {
        Column {
            CardHeader(title, EchoPalette.yellow)
            Spacer(Modifier.height(6.dp))
            Text(text, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * 在 IO 线程异步读取「密钥保存方式」提醒，读完后交给 UI 展示。
 */
@Composable
fun rememberStoreNotice(): PairStore.Notice {
    val context = LocalContext.current
    // Keyed on context, so a new context restarts the read. Until the read finishes, the UI
    // renders the empty PairStore.Notice() default. If this leaves composition first, the read's
    // coroutine is cancelled with it.
    val notice by produceState(PairStore.Notice(), context) {
        // withContext keeps the store read off the main thread, and only its result is written
        // back as the state value.
        value = withContext(Dispatchers.IO) { loadStoreNotice(context) }
    }
    return notice
}

@Composable
fun EchoCard(
    modifier: Modifier = Modifier,
    container: Color = EchoPalette.card,
    contentPadding: Dp = 14.dp,
    content: @Composable () -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card fills whatever width that
    // modifier leaves it.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = container),
        border = BorderStroke(1.dp, EchoPalette.border),
    ) {
        // Padding is applied inside the Card, so the border stays at the card's edge and only the
        // content is inset.
        Box(Modifier.padding(contentPadding)) { content() }
    }
}

@Composable
fun CardHeader(
    title: String,
    dotColor: Color,
    trailing: String = "",
    trailingColor: Color = EchoPalette.muted,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(dotColor)
        Spacer(Modifier.size(8.dp))
        Text(title, style = MaterialTheme.typography.titleSmall)
        // The weighted spacer takes all leftover width and pushes the trailing text to the right
        // edge. It still takes that width when there is no trailing text.
        Spacer(Modifier.weight(1f))
        // isNotBlank means whitespace-only trailing text is hidden as well as an empty one.
        if (trailing.isNotBlank()) {
            Text(trailing, color = trailingColor, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
fun MutedLine(text: String, color: Color = EchoPalette.muted, maxLines: Int = 3) {
    Text(
        text = text,
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * 「朗读最近回复」操作的备注行：驻留 [SPEAK_NOTE_VISIBLE_MS] 毫秒后调用 [onDismiss]，
 * 由调用方把备注置空。计时按备注内容重启（`LaunchedEffect(text)`）。
 */
@Composable
fun SpeakNoteLine(
    note: String?,
    onDismiss: () -> Unit,
    color: Color = EchoPalette.yellow,
) {
    // A null or blank note draws nothing and starts no timer. A different text cancels any pending
    // timer and starts a full SPEAK_NOTE_VISIBLE_MS again. If the caller removes the note first,
    // the effect is cancelled and onDismiss is not called.
    note?.takeIf { it.isNotBlank() }?.let { text ->
        LaunchedEffect(text) {
            delay(SPEAK_NOTE_VISIBLE_MS)
            onDismiss()
        }
        MutedLine(text, color, maxLines = 1)
    }
}

/** 组件标识 → 中文。 */
fun componentLabel(name: String): String = when (name) {
    "dsh" -> "DSH"
    "server" -> "服务"
    "hotkey" -> "热键"
    "stt" -> "语音识别"
    "tts" -> "语音合成"
    "wake" -> "唤醒词"
    "harness" -> "智能体"
    "meeting" -> "会议"
    "diarize" -> "说话人分离"
    else -> name
}

/** 组件状态英文 → 中文极简文本。 */
fun shortStatus(status: String): String = when (status.lowercase()) {
    "active" -> "进行中"
    "idle" -> "空闲"
    "ready" -> "就绪"
    "online" -> "在线"
    "offline" -> "离线"
    "disabled" -> "未启用"
    "skipped" -> "未使用"
    "error" -> "故障"
    "unknown", "" -> "未知"
    else -> status
}

/** 指令状态 → 中文。 */
fun commandStatusLabel(status: String?): String = when (status) {
    "pending" -> "排队中"
    "sent" -> "已发送"
    "running" -> "执行中"
    "done" -> "完成"
    "failed" -> "失败"
    // Null and empty map to an empty label. Any other unknown status is shown as-is, and the match
    // is case-sensitive, unlike shortStatus.
    null, "" -> ""
    else -> status
}

/**
 * Matching is exact, so "done" gives green but "DONE" falls to muted. All three in-flight states
 * share purple.
 */
fun commandStatusColor(status: String?): Color = when (status) {
    "done" -> EchoPalette.green
    "failed" -> EchoPalette.red
    "pending", "sent", "running" -> EchoPalette.purple
    else -> EchoPalette.muted
}

/** 指令列表里的一行：指令文本 + 状态 + 时间/来源 + 错误 + 回复（有则朗读）。 */
@Composable
fun CommandRow(
    item: CommandItem,
    onSpeak: ((String) -> Unit)? = null,
    onOpenSession: ((CommandItem) -> Unit)? = null,
) {
    // The status is read once so the same value drives the blank check, the dot colour and the
    // label.
    val status = item.status
    EchoCard {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A null text shows a placeholder. weight(1f) lets the text take the row's width
                // minus the status chip.
                Text(
                    text = item.text ?: "(空指令)",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The chip appears only for a non-blank status. For example, "running" shows an
                // 8dp purple dot and 执行中.
                if (!status.isNullOrBlank()) {
                    Spacer(Modifier.size(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        StatusDot(commandStatusColor(status), size = 8)
                        Spacer(Modifier.size(4.dp))
                        Text(
                            commandStatusLabel(status),
                            color = EchoPalette.muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // ts and source are kept only when non-blank and joined with " · ". With both present
            // the line reads "ts · source"; with one, it appears alone with no separator; with
            // neither, the string is empty and the line is skipped.
            val meta = listOfNotNull(
                item.ts?.takeIf { it.isNotBlank() },
                item.source?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(3.dp))
                MutedLine(meta, maxLines = 1)
            }
            // A non-blank error is shown in red, up to four lines.
            item.error?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodySmall,
                    color = EchoPalette.red,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A non-blank reply is shown up to eight lines and takes the width left beside the
            // optional speak button.
            item.reply?.takeIf { it.isNotBlank() }?.let { reply ->
                Spacer(Modifier.height(5.dp))
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        text = reply,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                        maxLines = 8,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // 有可朗读的内容且调用方给了 onSpeak 时才显示朗读按钮。
                    SpeakPlan.decide(item)?.let { spoken ->
                        onSpeak?.let {
                            // The click passes the string returned by SpeakPlan.decide, not
                            // necessarily the reply text shown on screen.
                            IconButton(onClick = { it(spoken) }) { SpeakIcon() }
                        }
                    }
                }
            }
            // The open-session button needs both a callback and a non-blank sessionId. The click
            // passes the whole item, not just the id.
            onOpenSession?.let { open ->
                if (!item.sessionId.isNullOrBlank()) {
                    TextButton(onClick = { open(item) }) { OpenSessionLabel() }
                }
            }
        }
    }
}

/** 朗读按钮的图标。 */
@Composable
fun SpeakIcon() {
    Icon(Icons.AutoMirrored.Rounded.VolumeUp, contentDescription = "朗读", tint = EchoPalette.accent)
}

/** 打开会话按钮的文字。 */
@Composable
fun OpenSessionLabel() {
    Text("打开会话", style = MaterialTheme.typography.labelLarge)
}
