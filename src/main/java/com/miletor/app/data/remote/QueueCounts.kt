/*
 * Holds four serializable integer queue counts.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Each count defaults to zero, so absent fields still decode.
 */
@Serializable
data class QueueCounts(
    val overdue: Int = 0,
    val dueToday: Int = 0,
    val new: Int = 0,
    val total: Int = 0
)
