/*
 * Serializable request body that carries a pairing code and a device name.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Platform is "android" unless the caller passes another value.
 */
@Serializable
data class PairBody(
    val code: String,
    val deviceName: String,
    val platform: String = "android",
)
