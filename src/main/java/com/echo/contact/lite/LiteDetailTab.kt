package com.echo.contact.lite

/** 详情页标签：纪要、分段；[index] 是标签的下标。 */
enum class LiteDetailTab(val index: Int) { SUMMARY(0), SEGMENTS(1) }
