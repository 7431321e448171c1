/*
 * Pairs a battle with its rounds; missing rounds decode as an empty list.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BattleDetailDto(
    val battle: BattleDto,
    val rounds: List<BattleRoundDetailDto> = emptyList()
)
