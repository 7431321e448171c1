/*
 * Pairs a date with a count; neither field has a default, so decoding requires both.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HeatCell(
    val date: String,
    val count: Int
)
