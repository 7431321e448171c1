/*
 * Holds one battle record exchanged with a remote source as serializable data, with defaults for
 * fields a payload omits.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present; every other missing field takes its default below.
 */
@Serializable
data class BattleDto(
    val id: Long,
    val classId: Long = 0,
    val rounds: Int = 10,
    val timeLimitSec: Int = 20,
    val scoreA: Int = 0,
    val scoreB: Int = 0,
    val winner: String? = null,
    val status: String = "running",
    val studentAName: String? = null,
    val studentBName: String? = null,
    val createdAt: String = "",
    val finishedAt: String? = null
)
