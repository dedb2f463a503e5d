/*
 * An immutable pairing snapshot where every field has a default, and connected may be null as well
 * as true or false.
 */
package com.echo.contact.lite

data class LitePairState(
    val paired: Boolean = false,
    val baseUrl: String? = null,
    val name: String = "",
    val connected: Boolean? = null,
    val message: String? = null,
)
