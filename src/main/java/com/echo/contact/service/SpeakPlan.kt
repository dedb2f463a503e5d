/*
 * Decides what the command row's speak button reads aloud: the command's reply, with its number
 * ranges made readable by SpeechText. A command without a reply has nothing to speak.
 */
package com.echo.contact.service

import com.echo.contact.data.dto.CommandItem

object SpeakPlan {
    /** 可朗读的文本：非空回复经 [SpeechText.normalize] 口语化；没有回复时为 null。 */
    fun decide(item: CommandItem): String? =
        item.reply?.trim()?.takeIf { it.isNotEmpty() }?.let(SpeechText::normalize)
}
