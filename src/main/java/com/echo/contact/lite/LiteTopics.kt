/*
 * Turns JSON text into LiteTopic lists and renders lists as numbered Markdown sections; parse
 * returns an empty list rather than throwing on blank, malformed or unrecognised input.
 */
package com.echo.contact.lite

import com.google.gson.Gson
import com.google.gson.JsonParser

/** 解析 JSON 文本 → LiteTopic 列表。兼容两种格式：裸数组 或 {"分段":[...]}。 */
object LiteTopics {

    fun parse(raw: String): List<LiteTopic> {
        if (raw.isBlank()) return emptyList()
        // Exceptions from parsing or Gson mapping all collapse to an empty list.
        return runCatching {
            val el = JsonParser.parseString(raw)
            when {
                el.isJsonArray ->
                    Gson().fromJson(el, Array<LiteTopic>::class.java).toList()
                el.isJsonObject -> {
                    // Object form reads only the 分段 key; a missing or non-array value gives an
                    // empty list.
                    val arr = el.asJsonObject.get("分段")
                    if (arr != null && arr.isJsonArray)
                        Gson().fromJson(arr, Array<LiteTopic>::class.java).toList()
                    else emptyList()
                }
                else -> emptyList()
            }
        }.getOrDefault(emptyList())
    }

    /** 导出 Markdown：## 序号. 标题 时间范围 \n 正文 */
    fun toMarkdown(topics: List<LiteTopic>): String =
        topics.mapIndexed { i, t ->
            "## ${i + 1}. ${t.title}${t.rangeText().let { s -> if (s.isBlank()) "" else " $s" }}\n${t.summary}"
        }.joinToString("\n\n")
}
