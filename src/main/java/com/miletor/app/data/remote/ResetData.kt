/*
 * Serializable reset flag with an optional hint; missing fields decode as false and null.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ResetData(
    val reset: Boolean = false,
    val hint: String? = null
)
