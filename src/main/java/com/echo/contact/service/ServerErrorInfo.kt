/*
 * Holds a server error code and detail text; both default to empty strings.
 */
package com.echo.contact.service

data class ServerErrorInfo(
    val code: String = "",
    val detail: String = "",
)
