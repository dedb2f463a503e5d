/*
 * Writes synthesized speech bytes to one cache file and plays it with a single MediaPlayer,
 * tearing down any previous player first. Before the data source is set, the preferred output
 * device is applied, and the outcome is stored in lastRoute for callers to read.
 */
package com.echo.contact.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import com.echo.contact.service.AppPrefs
import java.io.File

/**
 * 把语音字节落盘缓存并播放。
 *
 *   1. 选外放设备：开播前用 OutputDevices.preferredOutput + setPreferredDevice（Android 9+）
 *      把 MediaPlayer 的输出指定到用户选的设备。
 *   2. 记录实际走向 TtsRoute（请求了选播但没设上 / 最终走了哪种输出会被如实标出）。
 */
class EchoTtsPlayer(private val context: Context) {

    private var player: MediaPlayer? = null
    private var current: File? = null

    /** 最近一次播放的输出走向；还没播过时为 null。 */
    var lastRoute: TtsRoute? = null
        private set

    /** 把语音字节按 mime 选扩展名写到缓存目录。返回落盘文件。 */
    fun cache(bytes: ByteArray, mime: String?): File {
        // For example, "audio/x-wav" gives "wav", "audio/mpeg" gives "mp3", and null or any other
        // type gives "bin".
        val ext = when {
            mime != null && mime.contains("wav") -> "wav"
            mime != null && (mime.contains("mpeg") || mime.contains("mp3")) -> "mp3"
            else -> "bin"
        }
        // The name depends only on the extension, so each call overwrites the previous file of the
        // same type.
        val f = File(context.cacheDir, "echo-tts.$ext")
        f.writeBytes(bytes)
        return f
    }

    /** 播放给定文件；结束或失败回调 onFinished 并清理。 */
    fun play(file: File, onFinished: () -> Unit) {
        stop()
        current = file
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener { it.start() }
        // onFinished runs before teardown on both completion and error. Returning true from the
        // error listener marks the error as handled, so the completion listener does not also
        // fire.
        mp.setOnCompletionListener { onFinished(); stop() }
        mp.setOnErrorListener { _, _, _ -> onFinished(); stop(); true }
        try {
            // 选外放设备：在 setDataSource/prepare 之前指定输出。
            applyPreferredOutput(mp)
            mp.setDataSource(file.absolutePath)
            mp.prepareAsync()
        } catch (_: Exception) {
            onFinished(); stop()
        }
    }

    private fun applyPreferredOutput(mp: MediaPlayer) {
        // 取用户选定设备（未选或不在列表则回 null = 系统默认）。
        val dev = try { OutputDevices.preferredOutput(context) } catch (_: Exception) { null }
        // -1 表示用户没有选设备
        val userChose = AppPrefs.outputDeviceId(context) != AppPrefs.FOLLOW_SYSTEM
        val label = dev?.let { OutputDevices.labelOf(it) }.orEmpty()
        // On API below 28, or when no device was resolved, the route is never recorded as
        // accepted. It counts as requested only if the user chose a device and that device was
        // found.
        if (dev != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // setPreferredDevice 返回是否接受
            val accepted = try { mp.setPreferredDevice(dev) } catch (_: Throwable) { false }
            lastRoute = routeOutcome(userChose, label, accepted)
        } else {
            // Android <9（API < 28）无 setPreferredDevice → 走系统默认，如实标出请求而未生效。
            lastRoute = routeOutcome(userChose && dev != null, label, false)
        }
    }

    fun isPlaying(): Boolean = try { player?.isPlaying == true } catch (_: Throwable) { false }

    fun stop() {
        player?.let {
            // Each teardown step has its own try, so a failing stop or reset still lets release
            // run. With no player, this only clears the fields.
            try { if (it.isPlaying) it.stop() } catch (_: Throwable) {}
            try { it.reset() } catch (_: Throwable) {}
            try { it.release() } catch (_: Throwable) {}
        }
        player = null
        current = null
    }
}

/** 外放设备：用户在 AppPrefs 里选定且仍在的输出设备；跟随系统或设备不在时为 null。 */
object OutputDevices {
    fun preferredOutput(context: Context): AudioDeviceInfo? =
        chosenDevice(AppPrefs.outputDeviceId(context), audioDevices(context, AudioManager.GET_DEVICES_OUTPUTS))

    fun labelOf(device: AudioDeviceInfo): String = deviceLabel(device)
}

/**
 * 一次播放的输出走向：[requested] 请求了用户选的设备，[label] 那台设备的名字，[accepted] 播放器接受了它；
 * 没接受时实际走的是系统默认输出（[systemDefault]）。
 */
data class TtsRoute(val requested: Boolean, val label: String, val accepted: Boolean) {
    val systemDefault: Boolean get() = !accepted
}

/** 只有请求了选定设备且被接受，才算走了那台设备。 */
fun routeOutcome(requested: Boolean, label: String, accepted: Boolean): TtsRoute =
    TtsRoute(requested, label, requested && accepted)
