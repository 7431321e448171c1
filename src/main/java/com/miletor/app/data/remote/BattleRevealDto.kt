/*
 * Serializable lemma and meaning pair; fields missing from input decode as empty strings.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BattleRevealDto(
    val lemma: String = "",
    val meaning: String = "",
)
