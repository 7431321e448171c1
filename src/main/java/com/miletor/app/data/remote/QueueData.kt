/*
 * Models a decoded review queue for one session, with typed cards, counts and limits.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Only sessionId is required; filters, initials and pacing stay undecoded JSON.
 */
@Serializable
data class QueueData(
    val sessionId: String,
    val cards: List<ReviewCardDto> = emptyList(),
    val counts: QueueCounts = QueueCounts(),
    val limits: QueueLimits = QueueLimits(),
    val filters: JsonObject? = null,
    val availableInitials: JsonArray? = null,
    val pacing: JsonElement? = null
)
