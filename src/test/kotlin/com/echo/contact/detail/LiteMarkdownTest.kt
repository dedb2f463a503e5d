/*
 * Pins the exact HTML that LiteMarkdown.render produces for each block and inline form by
 * whole-string equality, along with the character escaping and LiteMermaid's chart detection.
 */
package com.echo.contact.detail

import com.echo.contact.lite.LiteMarkdown
import com.echo.contact.lite.LiteMermaid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LiteMarkdownTest {
    @Test
    fun rendersTheSubsetTheSummaryCssStylesAndEscapesText() {
        assertEquals("&lt;b&gt; &amp; &quot;x&quot; &#39;y&#39;", LiteMarkdown.escape("<b> & \"x\" 'y'"))
        // Six hashes render as h4, so heading levels above four are not kept.
        assertEquals("<h1>A</h1><h2>B</h2><h4>C</h4>", LiteMarkdown.render("# A\n## B\n###### C"))
        // Bullet items get a bullet glyph, while numbered items keep the number text exactly as
        // typed.
        assertEquals("<div class=\"md-li\">• a</div><div class=\"md-li\">2. b</div>", LiteMarkdown.render("- a\n2. b"))
        // blank lines collapse into one gap; none before the first block
        assertEquals("<div class=\"md-p\">x</div><div class=\"md-gap\"></div><div class=\"md-p\">y</div>",
            LiteMarkdown.render("\nx\n\n\ny"))
        assertEquals("<blockquote>q</blockquote>", LiteMarkdown.render("> q"))
        // The alignment row after the header row produces no output row, and its colons have no
        // effect on the cells.
        assertEquals("<table><tr><th>h1</th><th>h2</th></tr><tr><td>a</td><td>b</td></tr></table>",
            LiteMarkdown.render("| h1 | h2 |\n|---|:--:|\n| a | b |"))
        // inline: code is escaped verbatim (no bold inside), bold outside, html in text escaped
        assertEquals("<div class=\"md-p\"><strong>k</strong> <code>**a**&lt;i&gt;</code> &lt;i&gt;</div>",
            LiteMarkdown.render("**k** `**a**<i>` <i>"))
        // The fence's language tag is dropped and its body is escaped but not parsed, so the hash
        // line stays plain text.
        assertEquals("<pre class=\"code-block\">a &lt; b\n# no heading</pre>", LiteMarkdown.render("```kotlin\na < b\n# no heading\n```"))
        val chart = LiteMarkdown.render("```mermaid\ngraph TD; A-->B\n```")
        assertEquals("<pre class=\"mermaid\">graph TD; A--&gt;B</pre>", chart)
        assertTrue(LiteMermaid.hasChart(chart))
        // Plain text that contains the word mermaid is not a chart; hasChart needs the rendered
        // mermaid block.
        assertFalse(LiteMermaid.hasChart(LiteMarkdown.render("mermaid")))
    }
}
