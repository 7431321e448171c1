/*
 * Serializable device token and id pair; fields missing from input decode as empty strings.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairData(
    val deviceToken: String = "",
    val deviceId: String = "",
)
