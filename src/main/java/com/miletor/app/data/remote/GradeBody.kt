/*
 * Serializable payload pairing a session and word with a quiz type and grade, where judge defaults
 * to "self".
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class GradeBody(
    val sessionId: String,
    val wordId: Long,
    val quizType: String,
    val grade: String,
    val answerRaw: String? = null,
    val latencyMs: Long? = null,
    val judge: String = "self",
)
