/*
 * Serializable reset payload whose email, code and password fields are all required.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ResetBody(val email: String, val code: String, val password: String)
