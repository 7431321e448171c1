/*
 * Serializable request carrying one answer for a given word and quiz type.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class JudgeBody(val wordId: Long, val quizType: String, val answer: String)
