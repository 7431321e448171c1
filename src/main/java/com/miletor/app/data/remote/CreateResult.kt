/*
 * Serializable record of one entry's outcome; every field has a default, so absent keys still
 * decode, with ok taken as true.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateResult(
    val id: Long = 0,
    val line: Int = 0,
    val ok: Boolean = true,
    val lemma: String = "",
    val created: Boolean = false,
    val merged: Boolean = false,
    val needsReview: Boolean = false,
    val reason: String? = null,
    val word: WordDto? = null,
)
