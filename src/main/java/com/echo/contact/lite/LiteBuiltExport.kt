package com.echo.contact.lite

import java.io.File

/** 生成好的导出：写好的文件、文件名、会议标题和文件名里的日期。 */
data class LiteBuiltExport(val file: File, val name: String, val title: String, val date: String)
