/*
 * Holds one class student decoded by kotlinx.serialization, with defaults covering absent keys.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as unbound, with zero battles and wins.
 */
@Serializable
data class ClassStudentDto(
    val id: Long,
    val name: String,
    val studentNo: String? = null,
    val bound: Boolean = false,
    val studentUserId: Long? = null,
    val battleCount: Int = 0,
    val winCount: Int = 0,
    val createdAt: String = ""
)
