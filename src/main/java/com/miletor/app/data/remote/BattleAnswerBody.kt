package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

// === Battle ===

@Serializable
data class BattleAnswerBody(
    val roundIdx: Int,
    val answer: String,
    val msUsed: Long? = null,
)
