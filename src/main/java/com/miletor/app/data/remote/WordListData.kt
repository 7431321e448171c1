/*
 * Carries one serializable page of words, with paging values and counts per initial.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still deserializes.
 */
@Serializable
data class WordListData(
    val items: List<WordDto> = emptyList(),
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 20,
    val countsByInitial: Map<String, Int> = emptyMap()
)
