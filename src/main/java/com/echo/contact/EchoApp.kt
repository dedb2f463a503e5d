package com.echo.contact

import android.app.Application
import com.echo.contact.data.ApiClient
import com.echo.contact.data.PairStore

/**
 * Process start: every request, from the activity or the recording service, carries the stored
 * token and the https pin stored for its host.
 */
class EchoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.attachContext(this)
        ApiClient.attachTokenProvider { PairStore.token(this) }
        ApiClient.attachTlsPinProvider { host -> PairStore.tlsPinForHost(this, host) }
    }
}
