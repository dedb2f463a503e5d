/*
 * Lists the phone's audio input devices through AudioManager and names them for the settings
 * screen. The user's choice is the device id kept in AppPrefs; preferredInput resolves it against
 * the devices present now, so a chosen device that is gone falls back to the system routing.
 */
package com.echo.contact.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.echo.contact.service.AppPrefs

object InputDevices {

    /** 当前能看到的输入设备（麦克风）。 */
    fun list(context: Context): List<AudioDeviceInfo> = audioDevices(context, AudioManager.GET_DEVICES_INPUTS)

    /** 用户选定且仍在的输入设备；跟随系统或设备不在时为 null。 */
    fun preferredInput(context: Context): AudioDeviceInfo? = chosenDevice(AppPrefs.inputDeviceId(context), list(context))

    /** 当前麦克风的说明：选定设备的名字，否则“跟随系统”。 */
    fun describe(context: Context): String = preferredInput(context)?.let(::labelOf) ?: "跟随系统"

    fun labelOf(device: AudioDeviceInfo): String = deviceLabel(device)
}

internal fun audioDevices(context: Context, flags: Int): List<AudioDeviceInfo> {
    val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return emptyList()
    return am.getDevices(flags).toList()
}

internal fun chosenDevice(id: Int, present: List<AudioDeviceInfo>): AudioDeviceInfo? =
    if (id == AppPrefs.FOLLOW_SYSTEM) null else present.firstOrNull { it.id == id }

/** 设备类型的中文名；产品名非空且不只是本机型号时接在后面。 */
internal fun deviceLabel(device: AudioDeviceInfo): String {
    val kind = when (device.type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "手机麦克风"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "听筒"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
        AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> "蓝牙耳机"
        AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB 设备"
        else -> "其他设备"
    }
    val name = device.productName?.toString()?.trim().orEmpty()
    return if (name.isEmpty() || name == Build.MODEL) kind else "$kind · $name"
}
