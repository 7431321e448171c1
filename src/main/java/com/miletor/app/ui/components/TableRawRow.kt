package com.miletor.app.ui.components

/**
 * A raw parsed row: its line number and its cells.
 */
data class TableRawRow(
    val lineNumber: Int,
    val cells: List<String>
)
