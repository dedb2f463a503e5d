/*
 * Decides which backend events become Android notifications, builds their title and body text, and
 * posts them with a tap intent that reopens LiteMainActivity. summarize drops every event whose
 * payload origin is not mobile, and for meeting events it records the body text against the
 * meeting id. post later looks that meeting up by the same body string, so summarize must run
 * first and the body must reach post unchanged. Every posted notification also carries a fresh
 * random token kept in SharedPreferences, which consumeNotificationToken checks when the tap comes
 * back.
 */
package com.echo.contact.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.echo.contact.lite.LiteMainActivity
import com.echo.contact.R
import java.util.UUID

/**
 * [EventNotify] —— 集中维护"哪些事件该弹通知""弹什么标题/正文"的白名单 + 模板。
 *
 * 恒定规则：只对 origin=mobile 的事件投提醒；payload 没标 origin 的按 pc 处理，不投。
 */
object EventNotify {

    const val CHANNEL_ID = "echo_events"
    const val ORIGIN_MOBILE = "mobile"
    const val ORIGIN_PC = "pc"
    const val KEY_ORIGIN = "origin"

    // 通知 token 登记册：持久化在 SharedPreferences，由 [NotificationTokenRule] 编解码和维护。
    private const val TOKEN_PREFS = "echo_notification_tokens"
    private const val TOKEN_KEY = "tokens"
    /**
     * Going through applicationContext means any Context passed in reaches the same private
     * preferences file.
     */
    private fun tokenPrefs(c: Context) =
        c.applicationContext.getSharedPreferences(TOKEN_PREFS, Context.MODE_PRIVATE)
    private fun loadTokens(context: Context): MutableMap<String, Long> =
        NotificationTokenRule.decode(
            tokenPrefs(context).getStringSet(TOKEN_KEY, emptySet()) ?: emptySet()
        )
    private fun saveTokens(context: Context, tokens: Map<String, Long>) {
        // commit writes synchronously, so the new token set is on disk before the caller's
        // synchronized block releases the lock.
        tokenPrefs(context).edit()
            .putStringSet(TOKEN_KEY, NotificationTokenRule.encode(tokens)).commit()
    }
    /** 签发一个新的随机 token 并登记。 */
    internal fun issueToken(context: Context): String {
        val token = UUID.randomUUID().toString()
        // Load, change and save all run under one lock on the preferences object, so a concurrent
        // issue and consume cannot each save a list that misses the other's change.
        synchronized(tokenPrefs(context)) {
            val tokens = NotificationTokenRule.register(
                nowMs = System.currentTimeMillis(),
                store = loadTokens(context),
                token = token,
            )
            saveTokens(context, tokens)
        }
        return token
    }
    /** 用户点通知时校验并消费 token：命中则返回 true。 */
    fun consumeNotificationToken(context: Context, token: String?): Boolean {
        synchronized(tokenPrefs(context)) {
            val tokens = loadTokens(context)
            val consumed = NotificationTokenRule.consume(
                nowMs = System.currentTimeMillis(),
                store = tokens,
                token = token,
            )
            // The map is saved whether the token matched or not, so any change consume made to the
            // store is kept either way.
            saveTokens(context, tokens)
            return consumed
        }
    }

    /** 通知 tap 带的 action + extra（由 [LiteMainActivity] 识别）。 */
    const val ACTION_OPEN_NOTIFICATION = "com.echo.contact.action.OPEN_NOTIFICATION"
    /** 通知 extra：一次性 token + 对应的会议 id。 */
    const val EXTRA_TOKEN = "echo_open_token"
    const val EXTRA_MEETING = "echo_open_meeting"

    /**
     * 由 payload 取出事件关联的会议 id：meeting_* 取 payload.meeting/.name。返回 (extraKey, meetingId) 或 null。
     */
    fun meetingTargetOf(
        type: String,
        payload: Map<String, Any?> = emptyMap(),
    ): Pair<String, String>? =
        when (type) {
            "meeting_summary_ready", "meeting_transcribed", "meeting_imported", "meeting_stopped" ->
                (str(payload["meeting"]) ?: str(payload["name"]))
                    ?.let { EXTRA_MEETING to it }
            else -> null
        }

    /**
     * body → 会议 id 的登记册。发通知前把正文登记下来，点通知时回查。
     * 超过 [REMEMBER_MAX] 条时淘汰最早登记的。
     */
    private val rememberedMeeting = LinkedHashMap<String, String>()
    /**
     * Guards rememberedMeeting, which post may read from a different thread than the one where
     * summarize writes it.
     */
    private val meetingLock = Any()

    private const val REMEMBER_MAX = 40

    private fun remember(body: String, meeting: String) = synchronized(meetingLock) {
        // Removing the key first moves a re-remembered body to the newest end of the
        // insertion-ordered map, so it is evicted last.
        rememberedMeeting.remove(body)
        rememberedMeeting[body] = meeting
        // With 40 entries stored, remembering a 41st distinct body evicts exactly the oldest one,
        // bringing the size back to 40.
        while (rememberedMeeting.size > REMEMBER_MAX) {
            val firstKey = rememberedMeeting.keys.firstOrNull() ?: break
            rememberedMeeting.remove(firstKey)
        }
    }

    fun rememberedMeetingFor(body: String): String? =
        synchronized(meetingLock) { rememberedMeeting[body] }

    /** 从事件 payload 读发起来源（小写）：pc / mobile，没标则为 null。 */
    fun originOf(payload: Map<String, Any?>): String? =
        str(payload[KEY_ORIGIN])?.lowercase()

    /** 发起来源；payload 没标按 pc 处理。 */
    private fun initiator(payload: Map<String, Any?>): String =
        originOf(payload) ?: ORIGIN_PC

    /**
     * → (标题, 正文)，或 null=本条不投。
     * 只有 origin=mobile 的事件才到达这里拼文案；能指向具体会议的事件会登记正文 → 会议 id。
     */
    fun summarize(type: String, payload: Map<String, Any?> = emptyMap()): Pair<String, String>? {
        // The origin is lowercased first, so "Mobile" passes; a missing origin counts as pc, and
        // so does any value other than mobile.
        if (initiator(payload) != ORIGIN_MOBILE) return null
        val meeting = str(payload["meeting"]) ?: str(payload["name"])
        val pushed = when (type) {
            "meeting_stopped" -> "录音已结束" to (meeting?.let { "$it 正在转写（完了会再提醒一次）" }
                ?: "正在转写")
            "command_done" -> "指令有结果了" to "回复已到，打开 App 就能听到"
            "review_ready" -> "今天的回顾好了" to "播报已就绪"
            "meeting_imported" -> "录音已导入" to (meeting ?: "正在转写")
            "meeting_summary_ready" -> "会议纪要好了" to (meeting ?: "可以去会议页看")
            "meeting_transcribed" -> "会议转写好了" to (meeting?.let { "$it 的正文可以看了；纪要在随后几十秒内出来" } ?: "正文可以看了")
            else -> null
        }
        // 记住这一条正文属于哪场会议，点通知时据此跳转。
        if (pushed != null) {
            // Only the four meeting types yield a target. For example, meeting_transcribed with
            // meeting "周会" stores the full "周会 的正文…" body against "周会", while command_done and
            // review_ready store nothing.
            meetingTargetOf(type, payload)?.let { (_, meeting) -> remember(pushed.second, meeting) }
        }
        return pushed
    }

    /**
     * Only non-blank strings count; numbers, blank strings and null all become null, so the code
     * falls back from meeting to name.
     */
    private fun str(v: Any?): String? = (v as? String)?.takeIf { it.isNotBlank() }

    /** 发一条事件通知；点通知打开 App，带一次性 token 和关联的会议 id。 */
    fun post(context: Context, title: String, body: String, id: Int = 0) {
        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            val channel = NotificationChannel(
                CHANNEL_ID, "ECHO 事件",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "会议转写/纪要好了、指令有回复了" }
            mgr.createNotificationChannel(channel)
            // Each tap carries a newly issued token, and carries a meeting id only if this exact
            // body was remembered by summarize.
            val tapIntent = Intent(context, LiteMainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                action = ACTION_OPEN_NOTIFICATION
                setPackage(context.packageName)
                putExtra(EXTRA_TOKEN, issueToken(context))
                rememberedMeetingFor(body)?.let { putExtra(EXTRA_MEETING, it) }
            }
            // The request code is the notification id, so a notification under another id keeps
            // its own PendingIntent; with FLAG_UPDATE_CURRENT only a repost under the same id
            // replaces the extras.
            val tapPending = PendingIntent.getActivity(
                context, id, tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val n: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true).setContentIntent(tapPending).build()
            // With the default id of 0, each post replaces the previous notification posted under
            // that id rather than adding another.
            mgr.notify(id, n)
            tapIntent.removeExtra(EXTRA_MEETING)
        } catch (e: Exception) {
            // 通知失败不影响调用方。
        }
    }
}

/**
 * 通知 token 的规则：每个 token 只能用一次，签发后 [TTL_MS] 内有效。
 * 登记册存成 "token:签发时间毫秒" 的字符串集合；读不出的条目丢掉。
 */
object NotificationTokenRule {
    const val TTL_MS = 24 * 60 * 60 * 1000L

    fun decode(raw: Set<String>): MutableMap<String, Long> {
        val out = mutableMapOf<String, Long>()
        for (e in raw) {
            val i = e.lastIndexOf(':')
            val at = if (i > 0) e.substring(i + 1).toLongOrNull() else null
            if (at != null) out[e.substring(0, i)] = at
        }
        return out
    }

    fun encode(tokens: Map<String, Long>): Set<String> = tokens.map { (t, at) -> "$t:$at" }.toSet()

    /** 登记新 token，顺带清掉过期的。 */
    fun register(nowMs: Long, store: MutableMap<String, Long>, token: String): Map<String, Long> {
        prune(nowMs, store)
        store[token] = nowMs
        return store
    }

    /** 未过期的 token 命中则从登记册删掉并返回 true；过期的一并清掉。 */
    fun consume(nowMs: Long, store: MutableMap<String, Long>, token: String?): Boolean {
        prune(nowMs, store)
        return token != null && store.remove(token) != null
    }

    private fun prune(nowMs: Long, store: MutableMap<String, Long>) {
        store.entries.removeAll { nowMs - it.value > TTL_MS }
    }
}
