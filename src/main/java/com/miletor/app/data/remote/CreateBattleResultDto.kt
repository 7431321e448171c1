/*
 * Serializable battle-creation response; next defaults to null, so JSON without it still decodes.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateBattleResultDto(
    val battle: BattleDto,
    val next: BattleRoundNextDto? = null,
)
