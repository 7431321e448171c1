/*
 * Serializable answer verdict with flags derived from correct and grade.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class JudgeData(
    val correct: Boolean? = null,
    val grade: String = "again",
    val note: String? = null,
    val reason: String? = null,
    val source: String = "rule",
    val verdict: String? = null,
) {
    /**
     * A missing correct value or a hard grade counts as unsure.
     */
    val unsure: Boolean get() = correct == null || grade == "hard"
    /**
     * A correct answer graded hard is not accepted.
     */
    val accepted: Boolean get() = correct == true && !unsure
    /**
     * A blank note falls back to reason, and to null if both are blank.
     */
    val hint: String? get() = note?.takeIf { it.isNotBlank() } ?: reason?.takeIf { it.isNotBlank() }
}
