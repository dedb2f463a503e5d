/*
 * Saves an exported meeting page into the app's own Downloads folder on shared storage
 * (Android/data/<package>/files/Download, no permission needed; the app's files folder when there
 * is no shared storage) and returns the message that says where it went.
 */
package com.echo.contact.lite

import android.content.Context
import android.os.Environment
import java.io.File

object LiteDownloadSaver {
    /** 写入 [name]，返回告诉用户存在哪里的一句话。 */
    fun save(context: Context, name: String, text: String): String {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(context.filesDir, "exports")
        dir.mkdirs()
        val file = File(dir, name).apply { writeText(text, Charsets.UTF_8) }
        return "已保存到 ${file.absolutePath}"
    }
}
