/*
 * Error body of a failed request: {"detail": "..."}.
 */
package com.echo.contact.data.dto

data class ApiErrorResponse(
    val detail: String? = null,
)
