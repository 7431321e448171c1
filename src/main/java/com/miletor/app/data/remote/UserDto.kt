/*
 * Decodes a user record, defaulting absent fields, and derives a display name and teacher flag.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val id: Long = 0,
    val email: String = "",
    val nickname: String? = null,
    val role: String = "student",
    val createdAt: String = "",
    val lastLoginAt: String? = null
) {
    /**
     * A blank or null nickname falls back to email.
     */
    val display: String get() = nickname?.ifBlank { null } ?: email
    val isTeacher: Boolean get() = role == "teacher"
}
