/*
 * Describes one failed import row; only line is required, while name and reason default to empty.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ImportFailedRow(
    val line: Int,
    val name: String = "",
    val reason: String = "",
)
