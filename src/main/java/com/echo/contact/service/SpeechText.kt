/*
 * Makes number ranges that come before a unit readable aloud by running two regex passes over the
 * text. normalize applies RANGE_WITH_UNITS and then RANGE. hasRange checks the same two patterns
 * without changing anything.
 */
package com.echo.contact.service

/**
 * 在把 ASR 文本交给 TTS 朗读前，把带单位的数字范围口语化（纯字符串替换，无副作用）。
 *
 * "28-31摄氏度" → "28 到 31摄氏度"；"28℃-31℃" → "28 ℃到 31 ℃"。
 * 不带单位的裸区间（如 "1-2"、"2025-2026"、"15.5-16.2"）原样保留。
 * 数字可以是半角或全角（字符类 `[0-9０-９]`），改写后的数字统一转成半角。
 */
object SpeechText {

    /**
     * This value is placed inside the brackets of NUM, so it builds a class of ASCII and
     * full-width digits.
     */
    private const val DIGITS = "0-9０-９"

    /** 整数或小数（非捕获组）。 */
    private const val NUM = "(?:[$DIGITS]+(?:\\.[$DIGITS]+)?)"

    /** 常见区间连接符（半角 -、全角 －、破折号、波浪号等）。 */
    private const val SEP = "[-－—–~～]"

    /** 常见计量单位（非捕获组）。 */
    private const val UNIT = "(?:摄氏度|℃|°C|°F|公里|千米|度|%|％|°|[kK][mM])"

    // 数字前不能紧挨数字/小数点/连接符，避免从更长的数字串中间开始匹配。
    private const val LEFT = "(?<![0-9０-９.\\-－—–~～])"

    // group1=左数, group2=右数。只在区间后紧跟单位时才匹配（单位本身不被消耗）。
    private val RANGE = Regex(
        LEFT + "($NUM)\\s*$SEP\\s*($NUM)(?=\\s*$UNIT)"
    )

    /**
     * group1=左数, group2=左单位, group3=右数, group4=右单位；两端都必须带单位。
     * 改写成 "X 单位到 Y 单位"。
     */
    private val RANGE_WITH_UNITS = Regex(
        LEFT + "($NUM)(\\s*$UNIT)\\s*$SEP\\s*($NUM)(\\s*$UNIT)"
    )

    /**
     * 把可能的数字范围口语化为"X 到 Y"。无区间则原样返回（包括空串）。
     * 已含"到"的 "X 到 Y" 不会被再改写。
     */
    fun normalize(text: String): String {
        if (text.isEmpty()) return text
        // Ranges with a unit on both sides are rewritten first. Their output has 到 where the
        // separator was, so the RANGE pass cannot match them again. For example, "28-31摄氏度" skips
        // this pass and becomes "28 到 31摄氏度".
        return text
            .replace(RANGE_WITH_UNITS) { m ->
                val l = halfWidthDigits(m.groupValues[1])
                // Trimming removes any whitespace captured before the unit, so "28 ℃-31 ℃" still
                // yields exactly one space before ℃.
                val lu = m.groupValues[2].trim()
                val r = halfWidthDigits(m.groupValues[3])
                val ru = m.groupValues[4].trim()
                "$l ${lu}到 $r $ru"
            }
            .replace(RANGE) { m ->
                "${halfWidthDigits(m.groupValues[1])} 到 ${halfWidthDigits(m.groupValues[2])}"
            }
    }

    /** 是否存在可被改写的数字范围。 */
    fun hasRange(text: String): Boolean = RANGE_WITH_UNITS.containsMatchIn(text) || RANGE.containsMatchIn(text)

    /** 全角数字 → 半角；没有全角数字时原样返回。 */
    internal fun halfWidthDigits(s: String): String {
        // If there are no full-width digits, the method returns the input unchanged instead of
        // copying it.
        if (s.none { it in '０'..'９' }) return s
        val sb = StringBuilder(s.length)
        // Full-width digits are contiguous, so the offset from '０' added to '0' maps '３' to '3'.
        for (c in s) sb.append(if (c in '０'..'９') '0' + (c - '０') else c)
        return sb.toString()
    }
}
