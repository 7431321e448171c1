/*
 * Serializable word input with lemma and meaning; pos is optional and defaults to null.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WordPackItemInput(
    val lemma: String,
    val meaning: String,
    val pos: List<String>? = null
)
