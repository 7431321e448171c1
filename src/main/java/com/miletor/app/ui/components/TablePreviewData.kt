/*
 * Holds a delimited table's settings, headers, row counts and a list of preview rows.
 */
package com.miletor.app.ui.components

data class TablePreviewData(
    val delimiter: String,
    val hasHeader: Boolean,
    val headers: List<String>,
    val columnCount: Int,
    val totalDataRows: Int,
    val validCount: Int,
    val invalidCount: Int,
    val previewRows: List<TablePreviewRow>
)
