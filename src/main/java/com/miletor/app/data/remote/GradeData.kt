/*
 * Serializable result holding a review state with correctness and requeue flags, each defaulting
 * to false when absent.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GradeData(
    val state: ReviewStateDto,
    val correct: Boolean = false,
    val shouldRequeue: Boolean = false,
    val requeued: Boolean = false,
)
