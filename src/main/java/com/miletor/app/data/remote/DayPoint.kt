/*
 * Serializable per-day record of review and intake counts, keyed by a date string.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class DayPoint(val date: String, val reviews: Int, val intake: Int)
