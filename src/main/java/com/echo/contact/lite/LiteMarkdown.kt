/*
 * Renders the small Markdown subset the desktop writes into summaries and topics to the HTML that
 * LiteMermaid.CSS styles (inside a div.md): headings h1-h4, paragraphs as div.md-p, list items as
 * div.md-li, blank lines as one div.md-gap, blockquotes, pipe tables, fenced code as
 * pre.code-block and ```mermaid fences as pre class="mermaid" (LiteMermaid.hasChart looks for
 * exactly that). Inline: `code` and **bold**. Every piece of text is escaped before it is wrapped.
 */
package com.echo.contact.lite

object LiteMarkdown {
    /**
     * A space is required after the hashes, so "#title" falls through to a paragraph.
     */
    private val HEADING = Regex("^(#{1,6})\\s+(.*)$")
    /**
     * Markers are -, * or +, or digits followed by . or ), e.g. "2) next".
     */
    private val LIST_ITEM = Regex("^([-*+]|\\d+[.)])\\s+(.*)$")
    /**
     * Non-greedy, so "**a** and **b**" gives two strong spans; it runs on escaped text, which is
     * fine because escape leaves * alone.
     */
    private val BOLD = Regex("\\*\\*(.+?)\\*\\*")

    /**
     * Escaping both quote kinds lets the result sit in element text or in an attribute quoted
     * either way.
     */
    fun escape(text: String): String = buildString(text.length + 16) {
        for (ch in text) when (ch) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(ch)
        }
    }

    fun render(markdown: String): String {
        // Fence bodies are kept untrimmed, so normalising CRLF first keeps a stray \r out of code
        // and mermaid text.
        val lines = markdown.replace("\r\n", "\n").split('\n')
        val out = StringBuilder()
        var i = 0
        // True right after a gap, so a run of blank lines yields one md-gap; the isNotEmpty check
        // also keeps a gap off the very start.
        var gap = false
        while (i < lines.size) {
            val line = lines[i]
            val t = line.trim()
            // Whatever follows the opening backticks is the language; every raw line up to the
            // next line starting with ``` becomes the body.
            if (t.startsWith("```")) {
                val lang = t.removePrefix("```").trim().lowercase()
                val body = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) body += lines[i++]
                // Steps past the closing fence; with no closing fence i ends one past the last
                // line, which ends the loop.
                i++
                val cls = if (lang == "mermaid") "mermaid" else "code-block"
                out.append("<pre class=\"").append(cls).append("\">").append(escape(body.joinToString("\n"))).append("</pre>")
                gap = false
                continue
            }
            if (t.isEmpty()) {
                if (!gap && out.isNotEmpty()) out.append("<div class=\"md-gap\"></div>")
                gap = true; i++; continue
            }
            gap = false
            val heading = HEADING.find(t)
            val item = LIST_ITEM.find(t)
            when {
                heading != null -> {
                    // h5 and h6 are clamped to h4, so "##### x" renders as h4.
                    val n = heading.groupValues[1].length.coerceAtMost(4)
                    out.append("<h$n>").append(inline(heading.groupValues[2])).append("</h$n>")
                }
                // Only one > is removed, and each quoted line becomes its own blockquote.
                t.startsWith(">") -> out.append("<blockquote>").append(inline(t.removePrefix(">").trim())).append("</blockquote>")
                // A table needs a row starting with | followed by a rule row; a lone | line falls
                // through to the list or paragraph branch.
                t.startsWith("|") && i + 1 < lines.size && isTableRule(lines[i + 1]) -> {
                    out.append("<table><tr>")
                    cells(t).forEach { out.append("<th>").append(inline(it)).append("</th>") }
                    out.append("</tr>")
                    // Skips the header and the rule; body rows run while lines start with |, and
                    // the first other line is left for the next pass, which is why this branch
                    // continues without the i++ below.
                    i += 2
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        out.append("<tr>")
                        cells(lines[i].trim()).forEach { out.append("<td>").append(inline(it)).append("</td>") }
                        out.append("</tr>")
                        i++
                    }
                    out.append("</table>")
                    continue
                }
                item != null -> {
                    val mark = item.groupValues[1]
                    // Numbered items keep their own marker ("3." stays "3. "); the others get a
                    // bullet.
                    val bullet = if (mark[0].isDigit()) "$mark " else "• "
                    out.append("<div class=\"md-li\">").append(bullet).append(inline(item.groupValues[2])).append("</div>")
                }
                else -> out.append("<div class=\"md-p\">").append(inline(t)).append("</div>")
            }
            i++
        }
        return out.toString()
    }

    /**
     * "| --- | :-: |" qualifies; "|   |" does not, since at least one - is required.
     */
    private fun isTableRule(line: String): Boolean = line.trim().let { it.startsWith("|") && it.contains('-') && it.all { c -> c in "|-: " } }

    /**
     * Only the outer pipes go, so "| a | b |" gives ["a", "b"].
     */
    private fun cells(row: String): List<String> = row.trim().removePrefix("|").removeSuffix("|").split('|').map { it.trim() }

    /** `code` 原样转义；其余部分转义后把 **粗体** 换成 strong。 */
    private fun inline(text: String): String =
        text.split('`').mapIndexed { k, part ->
            if (k % 2 == 1) "<code>${escape(part)}</code>"
            else escape(part).replace(BOLD, "<strong>$1</strong>")
        }.joinToString("")
}
