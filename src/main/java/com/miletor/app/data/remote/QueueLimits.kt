/*
 * Serializable queue limits; missing JSON fields fall back to 20 and 200.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class QueueLimits(
    val newLimit: Int = 20,
    val reviewLimit: Int = 200
)
