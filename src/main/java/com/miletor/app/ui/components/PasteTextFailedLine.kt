package com.miletor.app.ui.components

/** 無法解析的行：行號、內容片段與原因 */
data class PasteTextFailedLine(val lineNumber: Int, val snippet: String, val reason: String)
