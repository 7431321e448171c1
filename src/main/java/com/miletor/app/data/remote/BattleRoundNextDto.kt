/*
 * Serializable payload for a battle round; every field has a default, so JSON missing any key
 * still decodes using that default.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class BattleRoundNextDto(
    val index: Int = 0,
    val side: String = "A",
    val studentName: String? = null,
    val quizType: String = "word2meaning",
    val prompt: String = "",
    val deadlineMs: Long? = 20_000L,
)
