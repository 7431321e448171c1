/*
 * Serializable request body; neither field has a default, so both must be present.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MailCodeBody(
    val email: String,
    val purpose: String,
)
