/*
 * Describes one past review attempt as a kotlinx.serialization record.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A missing latencyMs decodes as null.
 */
@Serializable
data class ReviewHistoryEntry(
    val date: String,
    val quizType: String,
    val grade: String,
    val latencyMs: Long? = null,
)
