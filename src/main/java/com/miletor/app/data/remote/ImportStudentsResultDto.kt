/*
 * Decodes an import outcome: total, imported and failed counts plus failed rows, each defaulting
 * when absent.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ImportStudentsResultDto(
    val total: Int = 0,
    val imported: Int = 0,
    val failed: Int = 0,
    val rows: List<ImportFailedRow> = emptyList(),
)
