package com.miletor.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Result of adding items to a word pack: how many were added, the skipped entries as the server
 * sends them, and the pack's new item count when given.
 */
@Serializable
data class AddItemsResult(
    val added: Int = 0,
    val skipped: List<JsonElement> = emptyList(),
    val packCount: Int? = null,
)
