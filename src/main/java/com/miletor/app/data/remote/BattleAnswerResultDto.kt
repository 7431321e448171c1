/*
 * Holds an answer's outcome plus the battle; every field but battle has a default, so JSON may
 * omit it.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BattleAnswerResultDto(
    val correct: Boolean = false,
    val verdict: String = "wrong",
    val score: Int = 0,
    val reveal: BattleRevealDto = BattleRevealDto(),
    val battle: BattleDto,
    val next: BattleRoundNextDto? = null
)
