/*
 * Maps detail-tab indexes to LiteDetailTab values and builds the tab labels.
 */
package com.echo.contact.lite

/**
 * 详情页标签的纯函数契约：下标↔标签枚举的映射 + 标签文本（分段标签带段数）。
 */
object LiteTabs {

    /**
     * Any unknown index, such as -1, falls back to SUMMARY instead of failing.
     */
    fun of(index: Int): LiteDetailTab =
        LiteDetailTab.entries.firstOrNull { it.index == index } ?: LiteDetailTab.SUMMARY

    fun indexOf(tab: LiteDetailTab): Int = tab.index

    /** 标签文本：分段标签在段数大于 0 时带段数。 */
    fun label(tab: LiteDetailTab, segmentCount: Int): String = when (tab) {
        LiteDetailTab.SUMMARY -> ""
        LiteDetailTab.SEGMENTS -> if (segmentCount > 0) "$segmentCount" else ""
    }
}
