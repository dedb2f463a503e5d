/*
 * Reply of POST api/pair/claim. ok with a token means paired; baseUrl (optional) is the address to
 * keep, name the device name the desktop registered, note a reason when ok is false.
 */
package com.echo.contact.data.dto

data class PairClaimResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val baseUrl: String? = null,
    val name: String? = null,
    val note: String? = null,
)
