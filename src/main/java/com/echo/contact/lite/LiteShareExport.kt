/*
 * Builds a self-contained HTML page for sharing a recording's summary, topic segments and
 * transcript, and saves it in the app cache. html() renders the two Markdown sections through
 * LiteMarkdown, escapes the transcript, and inlines LiteMermaid's CSS and init script plus the
 * supplied mermaid library, so the page opens offline. fileName() combines dateForFile() and
 * safeFileStem() into a name, and writeTo() stores the html() output under that name in an exports
 * subfolder.
 */
package com.echo.contact.lite

import java.io.File
import java.io.IOException
import java.time.LocalDate

/** 分享导出：单文件 HTML（内嵌 CSS/JS），写入应用缓存分享。 */
object LiteShareExport {

    /**
     * Limit in UTF-16 chars, applied after replacement and trimming; safeFileStem clips any longer
     * stem to this length.
     */
    const val EXPORT_TITLE_MAX = 60

    /** 单文件导出 HTML：纪要/语义/转写内嵌 + 内嵌 mermaid + 自带渲染脚本，打开即可离线查看。 */
    fun html(
        title: String,
        startedAt: String,
        durationSeconds: Double,
        status: String,
        summaryMarkdown: String,
        topicsMarkdown: String,
        transcript: String,
        mermaidJs: String
    ): String {
        val safeTitle = title.ifBlank { "" }
        // Blank parts are filtered out before joining, so a missing start time or status leaves no
        // empty slot; the joined text is escaped where it is written into the header.
        val meta = listOf(
            LiteFormat.dateTimeText(startedAt),
            LiteFormat.durationText(durationSeconds),
            LiteFormat.statusLabel(status)
        ).filter { it.isNotBlank() }.joinToString("")

        // If rendering yields only blank text, a muted placeholder is shown instead, so the column
        // never appears empty.
        val summaryHtml = LiteMarkdown.render(summaryMarkdown).ifBlank {
            "<div class=\"muted\">（暂无纪要）</div>"
        }
        val topicsHtml = LiteMarkdown.render(topicsMarkdown).ifBlank {
            "<div class=\"muted\">（暂无语义分段）</div>"
        }
        // The transcript is escaped rather than rendered as Markdown, so its text shows literally;
        // a blank transcript becomes a placeholder before escaping.
        val transcriptHtml = LiteMarkdown.escape(transcript.ifBlank { "（暂无转写）" })

        // 内嵌脚本可能含 "</script"，转义避免提前终止内嵌脚本。
        val js = mermaidJs.replace("</script", "<\\/script")

        // Initial capacity is the sum of the large embedded parts plus 8192 for the fixed markup
        // and CSS, which reduces buffer regrowth for long transcripts.
        return buildString(summaryHtml.length + topicsHtml.length + transcriptHtml.length + js.length + 8192) {
            append("<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"UTF-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            append("<title>").append(LiteMarkdown.escape(safeTitle)).append("")
            // Markdown 内容通用样式
            append(LiteMermaid.CSS)
            append(PAGE_CSS)
            append("</style></head><body>")

            append("<header><div class=\"t\">").append(LiteMarkdown.escape(safeTitle)).append("</div>")
            append("<div class=\"sub\">").append(LiteMarkdown.escape(meta)).append("</div></header>")

            append("<main><div class=\"split\">")

            append("<div class=\"col\">")
            append("<div class=\"tabs\">")
            // The data-t values sum and tr match the view ids v-sum and v-tr below; the summary
            // view starts visible and the transcript view starts with the hidden class.
            append("<button class=\"tab active\" data-t=\"sum\">纪要</button>")
            append("<button class=\"tab\" data-t=\"tr\">转写</button>")
            append("</div>")
            append("<div class=\"view\" id=\"v-sum\"><div class=\"md\">").append(summaryHtml).append("</div></div>")
            append("<div class=\"view hidden\" id=\"v-tr\"><h2>完整转写</h2>")
            append("").append(transcriptHtml).append("")
            append("</div></div>")

            // The topics column sits outside the tabs and is always visible; PAGE_CSS gives it the
            // 3 share of the 7:3 flex split and stacks the columns below 760px.
            append("<div class=\"col\"><div class=\"col-title\">语义分段</div>")
            append("<div class=\"md\">").append(topicsHtml).append("</div></div>")
            append("</div></main>")

            // Inline scripts run in document order, so the mermaid library is loaded before the
            // init script that follows it runs.
            append("<script>").append(js).append("</script>")
            append("<script>").append(LiteMermaid.initScript()).append("</script>")
            append("</body></html>")
        }
    }

    /** `日期_安全标题.html`；标题为空时只用日期。取不到日期时用 [now] 本地日。 */
    fun fileName(title: String?, startedAt: String, now: LocalDate = LocalDate.now()): String {
        // With a blank or null title the stem is empty and the name is just the date plus .html;
        // otherwise it is the date, an underscore and the stem.
        val date = dateForFile(startedAt, now)
        val stem = safeFileStem(title)
        return if (stem.isEmpty()) "$date.html" else "${date}_$stem.html"
    }

    /** 把内容写到 cacheDir/exports/<name>。 */
    @Throws(IOException::class)
    fun writeTo(cacheDir: File, name: String, html: String): File {
        val dir = File(cacheDir, "exports")
        // An existing directory is reused; if mkdirs fails and the directory still does not exist,
        // an IOException naming the path is thrown, and writeText replaces any file of the same
        // name.
        if (!dir.exists() && !dir.mkdirs()) throw IOException("建不了导出目录：${dir.absolutePath}")
        return File(dir, name).apply { writeText(html, Charsets.UTF_8) }
    }

    /** 从 startedAt 解析出日期，解析不了则用 [now] 的本地日期。 */
    fun dateForFile(startedAt: String, now: LocalDate = LocalDate.now()): String {
        // Trimming and turning T into a space let ISO-style and space-separated timestamps be
        // matched the same way.
        val normalized = startedAt.trim().replace('T', ' ')
        val match = Regex("").find(normalized) ?: return now.toString()
        // Groups 1 to 3 are read as year, month and day; a failed toInt or an invalid date such as
        // month 13 throws, and runCatching then falls back to now, as a missing match does.
        return runCatching {
            LocalDate.of(
                match.groupValues[1].toInt(),
                match.groupValues[2].toInt(),
                match.groupValues[3].toInt()
            ).toString()
        }.getOrDefault(now.toString())
    }

    /** 标题安全化：替换不宜出现在文件名中的字符、两端去空，截 ≤[EXPORT_TITLE_MAX] 字。 */
    fun safeFileStem(title: String?): String {
        // Each replacement turns matched characters into a space before trimming, so words never
        // run together; a null title yields an empty stem.
        val replaced = title.orEmpty()
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
            .trimEnd(*charArrayOf())
        // Example: a 70-char stem is cut to its first 60 chars and trimmed again, which can leave
        // fewer than 60.
        if (replaced.length <= EXPORT_TITLE_MAX) return replaced
        // 截断后若末尾是高位代理项则去掉，避免产出孤立代理
        val clipped = replaced.substring(0, EXPORT_TITLE_MAX).trim().trimEnd(*charArrayOf())
        // The isNotEmpty check keeps last() from throwing when trimming left nothing.
        return if (clipped.isNotEmpty() && clipped.last().isHighSurrogate()) {
            clipped.dropLast(1)
        } else {
            clipped
        }
    }

    /**
     * Title and date are concatenated directly, with no separator added between them.
     */
    fun shareText(title: String, date: String): String = "$title$date"

    /** 导出页额外样式：标签页 + 双列（桌面 7:3 /窄屏上下） + 打印。 */
    private const val PAGE_CSS = """
header{padding:14px 20px;background:var(--card);border-bottom:1px solid var(--border)}
header .t{font-size:18px;font-weight:600}
header .sub{color:var(--muted);font-size:12.5px;margin-top:4px}
main{max-width:1080px;margin:0 auto;padding:18px 24px 40px}
h2{color:var(--accent);font-size:16px;margin:26px 0 10px;padding-bottom:6px;border-bottom:1px solid var(--border)}
.tabs{display:flex;gap:4px;padding:0 0 8px;border-bottom:1px solid var(--border)}
.tab{background:none;border:none;color:var(--muted);cursor:pointer;padding:8px 16px;font-size:13.5px;border-bottom:2px solid transparent;margin-bottom:-1px}
.tab.active{color:var(--accent);border-bottom-color:var(--accent);font-weight:600}
.hidden{display:none!important}
.view{padding:6px 0}
.split{display:flex;gap:24px;align-items:flex-start}
.col{min-width:0}.col:first-child{flex:7 1 0}.col:last-child{flex:3 1 0}
.col-title{color:var(--muted);font-size:13px;font-weight:600;margin:10px 0 4px}
.pre{background:var(--card2);border:1px solid var(--border);border-radius:8px;padding:14px;white-space:pre-wrap;font-family:Consolas,monospace;font-size:12.5px;line-height:1.7}
@media(max-width:760px){.split{flex-direction:column;gap:8px}.tab{padding:8px 12px;font-size:13px}main{padding:14px 14px 30px}}
@media print{body{background:#fff;color:#000}header{background:#fff}}
"""
}
