/*
 * Serializable word-pack entry; when absent from input, packId and ord default to 0 and pos to an
 * empty list.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WordPackItemDto(
    val id: Long,
    val packId: Long = 0,
    val lemma: String,
    val pos: List<String> = emptyList(),
    val meaning: String,
    val ord: Int = 0
)
