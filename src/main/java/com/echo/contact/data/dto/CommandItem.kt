/*
 * One command row (text said to the assistant, its status and the reply), Gson-decoded.
 */
package com.echo.contact.data.dto

data class CommandItem(
    val text: String? = null,
    val status: String? = null,
    val ts: String? = null,
    val source: String? = null,
    val error: String? = null,
    val reply: String? = null,
    val sessionId: String? = null,
)
