/*
 * Serializable tallies of created, merged and failed entries, each defaulting to zero.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateSummary(
    val created: Int = 0,
    val merged: Int = 0,
    val failed: Int = 0,
)
