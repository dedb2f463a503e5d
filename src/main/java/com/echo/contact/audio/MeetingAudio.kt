/*
 * Names of the meeting audio files kept in the app's cache (cacheDir/meeting-audio); every name of
 * one meeting starts with "meeting-<mid>-seg", which is what clearing a meeting's cache matches.
 */
package com.echo.contact.audio

object MeetingAudio {
    /** 第 [seg] 段的缓存文件名，如 meeting-3-seg2。 */
    fun cacheName(mid: Int, seg: Int): String = "meeting-$mid-seg$seg"
}
