/*
 * Single-field serializable payload; email has no default, so decoding JSON without that key
 * fails.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BindStudentBody(
    val email: String,
)
