/*
 * Review-state record for kotlinx serialization; defaults fill any field missing from input.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ReviewStateDto(
    val stage: Int = 0,
    val ease: Double = 2.5,
    val intervalDays: Int = 0,
    val dueDate: String = "",
    val mastered: Int = 0
)
