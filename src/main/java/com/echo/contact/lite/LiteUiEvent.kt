/*
 * Sealed set of UI events: Share carries a file plus text, Message only text.
 */
package com.echo.contact.lite

import java.io.File

/** UI 事件。 */
sealed interface LiteUiEvent {
    data class Share(val file: File, val text: String) : LiteUiEvent
    data class Message(val text: String) : LiteUiEvent
}
