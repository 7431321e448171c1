/*
 * Serializable wrapper for a list of word pack items; a missing items field decodes as an empty
 * list.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class WordPackItemListDto(
    val items: List<WordPackItemDto> = emptyList()
)
