/*
 * Serializable pairing code with two expiry fields; a missing expiresInSec decodes as 300.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PairingCodeData(
    val code: String = "",
    val expiresAt: String = "",
    val expiresInSec: Int = 300,
)
