/*
 * Carries optional item fields for kotlinx serialization.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input lacking any field.
 */
@Serializable
data class CreateItem(
    val raw: String? = null,
    val lemma: String? = null,
    val meaning: String? = null,
    val pos: List<String>? = null,
    val intakeDate: String? = null,
)
