/*
 * Holds one class entry for kotlinx.serialization; missing studentCount or createdAt fall back to
 * their defaults.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ClassItemDto(
    val id: Long,
    val name: String,
    val inviteCode: String,
    val studentCount: Int = 0,
    val createdAt: String = "",
)
