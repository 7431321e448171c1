/*
 * Serializable result pairing per-item results with a summary; both fall back to empty defaults.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateWordsData(
    val results: List<CreateResult> = emptyList(),
    val summary: CreateSummary = CreateSummary(),
)
