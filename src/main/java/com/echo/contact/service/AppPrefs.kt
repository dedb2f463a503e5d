/*
 * Reads and writes client-local settings in one private SharedPreferences file, opened through the
 * application context on every call. Numeric settings are snapped both when saved and when read.
 * Device ids turn any negative into FOLLOW_SYSTEM, segment length and mic gain snap to their
 * choice arrays, and retention days pass through OfflineMeetingRetention.normalizeDays. Every save
 * uses apply(), so later reads see the new value at once while the disk write happens in the
 * background. gainFactor converts the stored gain into a linear multiplier.
 */
package com.echo.contact.service

import android.content.Context
import android.content.SharedPreferences
import kotlin.math.abs
import kotlin.math.pow

/**
 * Client-local preferences: the chosen input/output devices, the mic gain in dB applied to
 * captured audio, the meeting segment length, upload settings, audio retention and the event
 * cursor.
 */
object AppPrefs {
    const val PREFS = "echo_app"
    const val KEY_INPUT_DEVICE = "input_device_id"
    const val KEY_OUTPUT_DEVICE = "output_device_id"
    /** Meeting recorder: target length per spool segment (seconds). */
    const val KEY_SEGMENT_SECONDS = "meeting_segment_seconds"
    /** Sentinel "no preference" / system default. */
    const val FOLLOW_SYSTEM = -1
    /** Software mic boost in dB (0 = unity). */
    const val KEY_MIC_GAIN_DB = "mic_gain_db"
    const val KEY_EVENT_CURSOR = "event_cursor"
    /** Finished meeting audio-retention window (days). */
    const val KEY_AUDIO_RETENTION_DAYS = "offline_audio_retention_days"
    const val DEFAULT_SEGMENT_SECONDS = 600
    /**
     * Because this array is never empty, the DEFAULT_SEGMENT_SECONDS fallback in
     * normalizeSegmentSeconds is never reached. Ties go to the earlier entry, since minByOrNull
     * keeps the first minimum: 45 is 15 away from both 30 and 60, so it snaps to 30. Likewise 200
     * snaps to 300, which is 100 away.
     */
    val SEGMENT_SECONDS_CHOICES = intArrayOf(15, 30, 60, 300, 600)
    /**
     * Gains snap the same way, with ties going to the lower entry: 9 dB is 3 away from both 6 and
     * 12, so it becomes 6. Any value above 9, such as 40, becomes 12.
     */
    val MIC_GAIN_DB_CHOICES = intArrayOf(0, 6, 12)

    /** Any negative device id collapses to [FOLLOW_SYSTEM]. */
    fun normalizeDeviceId(raw: Int): Int = if (raw < 0) FOLLOW_SYSTEM else raw

    /** Snap a segment length (seconds) to the nearest allowed choice. */
    fun normalizeSegmentSeconds(raw: Int): Int =
        SEGMENT_SECONDS_CHOICES.minByOrNull { abs(it - raw) } ?: DEFAULT_SEGMENT_SECONDS

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The preferred input (microphone) id, or [FOLLOW_SYSTEM] for the default device. */
    fun inputDeviceId(context: Context): Int = normalizeDeviceId(prefs(context).getInt(KEY_INPUT_DEVICE, FOLLOW_SYSTEM))

    fun saveInputDeviceId(context: Context, id: Int) {
        // The id is normalized before it is written, so saving -5 stores -1. The read path
        // normalizes again, which covers values that were written to the file by other means.
        prefs(context).edit().putInt(KEY_INPUT_DEVICE, normalizeDeviceId(id)).apply()
    }

    fun outputDeviceId(context: Context): Int = normalizeDeviceId(prefs(context).getInt(KEY_OUTPUT_DEVICE, FOLLOW_SYSTEM))

    fun saveOutputDeviceId(context: Context, id: Int) {
        prefs(context).edit().putInt(KEY_OUTPUT_DEVICE, normalizeDeviceId(id)).apply()
    }

    fun segmentSeconds(context: Context): Int {
        // The stored value is snapped again on read, so a raw 200 already in the file comes back
        // as 300.
        return normalizeSegmentSeconds(
            prefs(context).getInt(KEY_SEGMENT_SECONDS, DEFAULT_SEGMENT_SECONDS),
        )
    }

    fun saveSegmentSeconds(context: Context, seconds: Int) {
        prefs(context).edit().putInt(KEY_SEGMENT_SECONDS, normalizeSegmentSeconds(seconds)).apply()
    }

    /** Snap a gain (dB) to the nearest allowed choice. */
    fun normalizeMicGainDb(raw: Int): Int =
        MIC_GAIN_DB_CHOICES.minByOrNull { abs(it - raw) } ?: 0

    fun micGainDb(context: Context): Int {
        return normalizeMicGainDb(prefs(context).getInt(KEY_MIC_GAIN_DB, 0))
    }

    fun saveMicGainDb(context: Context, db: Int) {
        // For reference, gainFactor(6) is about 1.995 and gainFactor(12) is about 3.98. The db <=
        // 0 branch also maps negative input to 1.0.
        prefs(context).edit().putInt(KEY_MIC_GAIN_DB, normalizeMicGainDb(db)).apply()
    }

    /** Convert a gain in dB to a linear multiplier: `10^(dB/20)`. 0 dB -> 1.0. Pure. */
    fun gainFactor(db: Int): Float = if (db <= 0) 1f else 10.0.pow(db / 20.0).toFloat()

    /** Back up offline recordings to the configured server. Default ON. */
    const val KEY_AUTO_UPLOAD = "auto_upload"
    fun autoUpload(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_UPLOAD, true)
    fun saveAutoUpload(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_UPLOAD, enabled).apply()
    }

    /** Whether the user has answered the auto-upload switch at least once. Default OFF. */
    const val KEY_AUTO_UPLOAD_ASKED = "auto_upload_asked"
    fun autoUploadAsked(context: Context): Boolean = prefs(context).getBoolean(KEY_AUTO_UPLOAD_ASKED, false)
    fun saveAutoUploadAsked(context: Context, asked: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_UPLOAD_ASKED, asked).apply()
    }

    /** Restrict offline backup to unmetered networks. Default OFF. */
    const val KEY_WIFI_ONLY = "wifi_only"
    fun wifiOnly(context: Context): Boolean = prefs(context).getBoolean(KEY_WIFI_ONLY, false)
    fun saveWifiOnly(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_WIFI_ONLY, enabled).apply()
    }

    /** Handle headset media keys. Default ON. */
    const val KEY_MEDIA_KEYS = "media_keys"
    fun mediaKeys(context: Context): Boolean = prefs(context).getBoolean(KEY_MEDIA_KEYS, true)
    /**
     * An unset value starts at 7, which is normalized before it is returned, just as every save
     * is.
     */
    fun audioRetentionDays(context: Context): Int = OfflineMeetingRetention.normalizeDays(
        prefs(context).getInt(KEY_AUDIO_RETENTION_DAYS, 7),
    )
    fun saveAudioRetentionDays(context: Context, days: Int) {
        prefs(context).edit().putInt(
            KEY_AUDIO_RETENTION_DAYS,
            OfflineMeetingRetention.normalizeDays(days),
        ).apply()
    }

    /** Returns -1 when no cursor has been persisted yet. */
    fun eventCursor(context: Context): Long = prefs(context).getLong(KEY_EVENT_CURSOR, -1L)

    /**
     * The cursor is stored as given, with no normalization. A read returns -1 until a cursor is
     * first saved.
     */
    fun saveEventCursor(context: Context, cursor: Long) {
        prefs(context).edit().putLong(KEY_EVENT_CURSOR, cursor).apply()
    }

    fun saveMediaKeys(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_MEDIA_KEYS, enabled).apply()
    }
}
