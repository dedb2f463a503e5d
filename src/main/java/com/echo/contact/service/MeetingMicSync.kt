/*
 * The sync side of MeetingMicService that other screens call through its companion: the pending
 * summary, the home screen's periodic tick (with the auto-sync backoff), the retry intent and the
 * draft store; plus the round helpers runOfflineSync uses (backoff bookkeeping, retention purge,
 * the Wi-Fi-only network check).
 */
package com.echo.contact.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 自动补传的退避状态（[syncAfterRound] 每轮更新，[MeetingMicService.tickFromForeground] 按它决定要不要补传）。 */
@Volatile
internal var autoSyncBackoff = AutoSyncBackoff()

/**
 * 一轮结束：按结果更新自动补传的退避，并把下一次时间写进同步状态。录音中边录边传的那几轮不算：
 * 退避只管首页定时的自动补传。
 */
internal fun syncAfterRound(phase: OfflinePhase) {
    if (MeetingMicService.state.value.active) return
    autoSyncBackoff = autoSyncBackoff.after(phase, System.currentTimeMillis())
    OfflineMeetingSync.publish(OfflineMeetingSync.state.value.copy(nextAttemptAt = autoSyncBackoff.nextAtMs))
}

/** 清掉保留期已过的会议音频：只清服务端确认收尾满保留天数的，正在录的那场不动。 */
internal fun purgeExpiredAudio(app: Context, store: MeetingDraftStore): Int {
    val days = AppPrefs.audioRetentionDays(app)
    val expired = store.list().filter {
        OfflineMeetingRetention.isExpired(it, days) && it.clientId != ActiveDraft.current?.clientId
    }
    expired.forEach { store.purge(it) }
    return expired.size
}

/** 「仅 Wi-Fi 上传」下允许上传的网络：Wi-Fi 或 VPN。 */
fun isUploadNetworkAllowed(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
}

/** 有待传草稿且已配对才值得挂前台通知跑一轮。 */
internal fun shouldEnterSyncForeground(pendingDrafts: Int, paired: Boolean): Boolean = paired && pendingDrafts > 0

/** 这些草稿还没确认的段的音频总字节数。 */
internal fun pendingBytesOf(store: MeetingDraftStore, drafts: List<MeetingDraft>): Long =
    drafts.sumOf { d -> segmentsToUploadOf(d).sumOf { store.audioFileOf(d.clientId, it).length() } }
