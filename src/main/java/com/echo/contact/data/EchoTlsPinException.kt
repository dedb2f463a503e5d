/*
 * An IOException subtype taking a message and an optional cause.
 */
package com.echo.contact.data

import java.io.IOException

class EchoTlsPinException(message: String, cause: Throwable? = null) : IOException(message, cause)
