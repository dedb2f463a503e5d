/*
 * Reads the current export as UTF-8 text and saves it through LiteDownloadSaver, returning the
 * saver's string, or a failure message if any step throws.
 */
package com.echo.contact.lite

internal suspend fun LiteViewModel.saveCurrentText(): String {
        return runCatching {
            val snap = buildExport()
            LiteDownloadSaver.save(getApplication(), snap.name, snap.file.readText(Charsets.UTF_8))
        }.getOrElse { "保存失败：${it.message}" }
}
