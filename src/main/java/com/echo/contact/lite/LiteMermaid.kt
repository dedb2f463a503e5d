/*
 * Wraps an already-rendered summary fragment in a standalone HTML page with inline styles, and
 * adds chart support only when the fragment holds a mermaid block. summaryPage chooses the body
 * and then decides on scripts, because hasChart is run on the final body. It appends the supplied
 * mermaid library before initScript, since the init code reads window.mermaid when it runs. The
 * init code renders each pre.mermaid one after another through a promise chain. It marks each
 * block with data-done so that later passes skip it, which matters because every tab click starts
 * a new pass.
 */
package com.echo.contact.lite

/**
 * 会议纪要页面的 HTML 拼装，以及 mermaid 图表的渲染脚本。
 */
object LiteMermaid {

    /** 纪要页面的样式（颜色、标题、段落、表格、代码块、mermaid 图表）。 */
    const val CSS = """
:root{--bg:#0f1117;--card:#171a23;--card2:#1e2230;--border:#2a2f3e;--text:#e6e9f0;--muted:#8b93a7;--accent:#4f8cff;--red:#ef5b5b}
*{box-sizing:border-box}
html,body{margin:0;padding:0;background:var(--bg);color:var(--text);font-family:"Segoe UI","Microsoft YaHei",system-ui,sans-serif;font-size:14px;line-height:1.75}
body{padding:12px 14px 24px}
.md h1{font-size:18px;margin:12px 0 8px}
.md h2{font-size:16px;margin:16px 0 8px;color:var(--accent);border-bottom:1px solid var(--border);padding-bottom:5px}
.md h3{font-size:14.5px;margin:12px 0 6px}
.md h4{font-size:13.5px;margin:10px 0 6px;color:var(--muted)}
.md-p{margin:6px 0}
.md-li{margin:3px 0 3px 6px}
.md-gap{height:6px}
.md table{width:100%;border-collapse:collapse;margin:10px 0;font-size:13px}
.md th,.md td{border:1px solid var(--border);padding:6px 9px;text-align:left;vertical-align:top}
.md th{background:var(--card2);color:var(--accent)}
.md tr:nth-child(even) td{background:rgba(255,255,255,.03)}
.md blockquote{border-left:3px solid var(--accent);padding:5px 12px;margin:8px 0;color:var(--muted);background:var(--card2);border-radius:0 6px 6px 0}
.md code{background:var(--card2);border:1px solid var(--border);border-radius:4px;padding:0 5px;font-size:12px}
.md pre.code-block{background:var(--card2);border:1px solid var(--border);border-radius:8px;padding:10px;overflow-x:auto;font-family:Consolas,monospace;font-size:12.5px;white-space:pre-wrap}
.md pre.mermaid{background:var(--card2);border:1px solid var(--border);border-radius:8px;padding:12px;margin:10px 0;overflow-x:auto;text-align:center}
.md pre.mermaid svg{max-width:100%;height:auto}
.md .mermaid-src{background:#2a1f22;border:1px solid #5a3036;border-radius:8px;padding:10px;white-space:pre-wrap;font-family:Consolas,monospace;font-size:12px;color:#ffd9d9}
.md .merr{color:var(--red);font-size:12.5px;margin:8px 0 2px}
.md .muted{color:var(--muted)}
"""

    /** 渲染后的 HTML 里是否含有 mermaid 图表块。 */
    fun hasChart(rendered: String): Boolean = rendered.contains("class=\"mermaid\"")

    /**
     * 拼出完整的纪要 HTML 页。只有含图表时才内联 mermaid 脚本和初始化脚本；
     * 脚本里的 "</script" 会被转义，免得提前结束 script 标签。
     *
     * @param renderedSummary 渲染好的纪要 HTML；为空白时显示占位提示。
     * @param mermaidJs mermaid 脚本文本。
     * @return 整篇页面 HTML。
     */
    fun summaryPage(renderedSummary: String, mermaidJs: String): String {
        // isNotBlank treats whitespace-only input such as "  \n" as empty, so it gets the
        // placeholder. The placeholder has no mermaid class, so no scripts are added for it.
        val body = if (renderedSummary.isNotBlank()) renderedSummary
        else "<div class=\"muted\">（暂无纪要）</div>"
        // The check matches only the exact text class="mermaid" with double quotes. A block
        // written as class='mermaid' or class="mermaid big" is not detected, so no script is added
        // and that block stays as styled source text.
        val needsMermaid = hasChart(body)
        // For example, "a</script>b" becomes "a<\/script>b", which JavaScript reads as the same
        // string because \/ means /. When there is no chart, js is the empty string that the check
        // below tests.
        val js = if (needsMermaid) mermaidJs.replace("</script", "<\\/script") else ""
        // The extra 4096 characters leave room for the fixed markup and CSS. This is only an
        // initial capacity, and the builder still grows if the content is larger.
        return buildString(body.length + js.length + 4096) {
            append("<!DOCTYPE html><html lang=\"zh-CN\"><head>")
            append("<meta charset=\"UTF-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            // The styles are inlined so the page needs no external stylesheet.
            append("<style>").append(CSS).append("</style>")
            // Every heading, table, code and chart rule in CSS is scoped under .md, so the body
            // must sit inside this div to be styled.
            append("</head><body><div class=\"md\">").append(body).append("</div>")
            // This also stays false when a chart exists but mermaidJs is empty. In that case
            // neither script is written and the chart blocks show their raw source.
            if (js.isNotEmpty()) {
                append("<script>").append(js).append("</script>")
                // This must follow the library script. If window.mermaid is missing when renderAll
                // runs, it returns at once and the blocks remain as text.
                append("<script>").append(initScript()).append("</script>")
            }
            // The page is closed whether or not scripts were added, so both branches produce a
            // complete document.
            append("</body></html>")
        }
    }

    /**
     * 图表渲染脚本：依次渲染页面上所有 pre.mermaid（已标 data-done 的跳过），
     * 渲染失败时换成错误提示加源码；并给 tab 按钮绑定切换显示，切换后再渲染一遍。
     */
    fun initScript(): String = """
(function(){
  var seq = 0;
  function renderNode(el){
    if (!el || el.getAttribute('data-done') === '1') return Promise.resolve();
    el.setAttribute('data-done','1');
    var src = el.textContent || '';
    try {
      return window.mermaid.render('lite-mmd-' + (++seq), src).then(function(r){
        el.innerHTML = r.svg;
      }).catch(function(){
        fallback(el, src);
      });
    } catch (e) {
      fallback(el, src);
      return Promise.resolve();
    }
  }
  function fallback(el, src){
    var box = document.createElement('div');
    box.className = 'merr';
    box.textContent = '这张图表没能渲染';
    var pre = document.createElement('pre');
    pre.className = 'mermaid-src';
    pre.textContent = src;
    if (el.parentNode) {
      el.parentNode.replaceChild(box, el);
      if (box.parentNode) box.parentNode.insertBefore(pre, box.nextSibling);
    }
  }
  function renderAll(){
    if (!window.mermaid) return;
    try {
      window.mermaid.initialize({startOnLoad:false, theme:'dark', securityLevel:'strict'});
    } catch (e) { /* 初始化失败时下面的 render 会走 fallback */ }
    var nodes = Array.prototype.slice.call(document.querySelectorAll('pre.mermaid'));
    nodes.reduce(function(p, el){ return p.then(function(){ return renderNode(el); }); }, Promise.resolve());
  }
  function boot(){
    renderAll();
    var tabs = Array.prototype.slice.call(document.querySelectorAll('.tabs .tab'));
    tabs.forEach(function(t){
      t.addEventListener('click', function(){
        tabs.forEach(function(x){ x.classList.remove('active'); });
        t.classList.add('active');
        var sum = t.getAttribute('data-t') === 'sum';
        var tr = document.getElementById('v-tr');
        var sm = document.getElementById('v-sum');
        if (tr) tr.classList.toggle('hidden', sum);
        if (sm) sm.classList.toggle('hidden', !sum);
        renderAll();
      });
    });
  }
  if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', boot);
  else boot();
})();
"""
}
