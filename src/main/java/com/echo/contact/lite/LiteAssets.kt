/*
 * Reads files the build puts into the app's assets. mermaid.min.js is the minified build of the
 * npm package `mermaid`, fetched and copied there at build time (tools/), not kept in the sources.
 */
package com.echo.contact.lite

import android.content.Context

object LiteAssets {
    private const val MERMAID = "mermaid.min.js"

    @Volatile
    private var mermaid: String? = null

    /** mermaid 脚本全文；第一次读取后留在内存里。 */
    fun mermaidJs(context: Context): String =
        mermaid ?: context.assets.open(MERMAID).bufferedReader(Charsets.UTF_8).use { it.readText() }.also { mermaid = it }
}
