package com.miletor.app.ui.components

/** Tabs of the 批量加词 sheet: pick from the word library, paste text, or import a table. */
enum class WordPackAddTab(val label: String) { FROM_LIBRARY("词库挑选"), PASTE_TEXT("粘贴文本"), TABLE("表格导入") }
