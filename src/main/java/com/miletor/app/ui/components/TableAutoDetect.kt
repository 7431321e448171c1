package com.miletor.app.ui.components

/** 自動偵測結果 */
data class TableAutoDetect(
    val delimiter: String,
    val hasHeader: Boolean,
    val mapping: TableColumnMapping,
    val columnCount: Int
)
