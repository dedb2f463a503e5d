/*
 * The upload settings as read-write properties over AppPrefs: each read returns the stored value
 * and each write saves it at once. autoUploadAsked records that the user has answered the
 * auto-upload switch.
 */
package com.echo.contact.lite

import android.content.Context
import com.echo.contact.service.AppPrefs

class LiteUploadPrefs(context: Context) {
    private val app = context.applicationContext

    var autoUpload: Boolean
        get() = AppPrefs.autoUpload(app)
        set(value) = AppPrefs.saveAutoUpload(app, value)

    var autoUploadAsked: Boolean
        get() = AppPrefs.autoUploadAsked(app)
        set(value) = AppPrefs.saveAutoUploadAsked(app, value)

    var wifiOnly: Boolean
        get() = AppPrefs.wifiOnly(app)
        set(value) = AppPrefs.saveWifiOnly(app, value)

    var segmentSeconds: Int
        get() = AppPrefs.segmentSeconds(app)
        set(value) = AppPrefs.saveSegmentSeconds(app, value)
}
