/*
 * Serializable registration payload: email, password and code are required, while role defaults to
 * student.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RegisterBody(
    val email: String,
    val password: String,
    val confirmPassword: String? = null,
    val code: String,
    val nickname: String? = null,
    val role: String = "student",
)
