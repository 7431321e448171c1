/*
 * Holds a decoded health response; any field absent from the input becomes an empty string.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HealthData(
    val db: String = "",
    val version: String = "",
    val serverTime: String = "",
    val serverDate: String = ""
)
