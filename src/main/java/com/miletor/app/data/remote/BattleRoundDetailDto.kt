/*
 * Serializable record of one battle round, with its prompt, answers, verdict and score.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Optional fields missing from input decode as null, and score decodes as zero.
 */
@Serializable
data class BattleRoundDetailDto(
    val idx: Int,
    val side: String,
    val studentName: String? = null,
    val quizType: String,
    val prompt: String,
    val answerExpected: String,
    val answerGiven: String? = null,
    val verdict: String? = null,
    val score: Int = 0,
    val msUsed: Long? = null,
)
