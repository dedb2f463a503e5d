/*
 * Holds a Gson-decoded command reply, in which a missing key reads as ok false and any other field
 * as null.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class CommandResponse(
    val ok: Boolean = false,
    val message: String? = null,
    val code: String? = null,
    val detail: String? = null,
    @SerializedName("commandId") val commandId: Int? = null,
    val source: String? = null,
    val duplicate: Boolean? = null
)
