/*
 * Serializable wrapper for a list of word packs; a missing items field decodes as an empty list.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WordPackListDto(
    val items: List<WordPackDto> = emptyList()
)
