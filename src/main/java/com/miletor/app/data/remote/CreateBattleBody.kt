/*
 * Serializable request body naming the class, pack and two students for a new battle; round count,
 * time limit and starting side have defaults.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateBattleBody(
    val classId: Long,
    val packId: Long,
    val studentAId: Long,
    val studentBId: Long,
    val rounds: Int = 10,
    val timeLimitSec: Int = 20,
    val firstSide: String = "A",
)
