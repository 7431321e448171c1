/*
 * Serializable pair of email and password; neither field has a default.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val email: String,
    val password: String,
)
