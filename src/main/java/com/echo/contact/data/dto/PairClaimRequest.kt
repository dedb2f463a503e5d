/*
 * Body of POST api/pair/claim: the pairing code shown by the desktop and this device's name.
 */
package com.echo.contact.data.dto

data class PairClaimRequest(
    val code: String,
    val name: String,
)
