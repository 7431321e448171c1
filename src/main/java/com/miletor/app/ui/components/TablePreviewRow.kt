/*
 * Preview row; invalidReason stays null unless a caller passes one.
 */
package com.miletor.app.ui.components

data class TablePreviewRow(
    val lineNumber: Int,
    val lemma: String,
    val meaning: String,
    val pos: String,
    val isValid: Boolean,
    val invalidReason: String? = null
)
