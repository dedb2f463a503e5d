package com.echo.contact.service

import kotlin.math.sqrt

/** Root mean square of the first [n] 16-bit samples of [frame], scaled to 0..1 (full scale = 1). */
fun rms(frame: ShortArray, n: Int): Float {
    val count = n.coerceAtMost(frame.size)
    if (count <= 0) return 0f
    var sum = 0.0
    for (i in 0 until count) {
        val s = frame[i] / 32768.0
        sum += s * s
    }
    return sqrt(sum / count).toFloat().coerceIn(0f, 1f)
}
