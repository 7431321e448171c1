/*
 * Extension functions that turn the loosely typed JSON fields of QueueData (availableInitials,
 * filters, pacing) into plain Kotlin values, accepting several spellings of each key. An absent or
 * wrongly shaped field gives null or an empty map instead of an error.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// Sums counts per lower-cased initial; the letter and the count may each come under several keys.
fun QueueData.availableInitialCounts(): Map<String, Int> {
    val arr = availableInitials ?: return emptyMap()
    val keys = listOf("initial", "letter", "key", "value")
    return buildMap {
        for (item in arr) {
            val obj = item as? JsonObject ?: continue
            // The first listed key whose value is a primitive with content wins, so
            // {"letter":"A","key":"b"} gives "a".
            val k = keys.firstNotNullOfOrNull { key ->
                (obj[key] as? JsonPrimitive)?.contentOrNull
            } ?: continue
            val letter = k.trim().lowercase()
            if (letter.isEmpty()) continue
            // A missing or non-integer count falls back to 0, so the letter still appears in the
            // map.
            val count = (obj["count"] as? JsonPrimitive)?.intOrNull
                ?: (obj["n"] as? JsonPrimitive)?.intOrNull
                ?: (obj["total"] as? JsonPrimitive)?.intOrNull
                ?: 0
            // Entries that differ only by case or padding are summed: "A" with 2 and " a" with 3
            // give a=5.
            put(letter, (get(letter) ?: 0) + count)
        }
    }
}

fun QueueData.filterMode(): String? = (filters?.get("mode") as? JsonPrimitive)?.contentOrNull

fun QueueData.filterInitials(): Set<String>? {
    val el = filters?.get("initials") ?: return null
    val parts: List<String> = when (el) {
        is JsonArray -> el.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        is JsonPrimitive -> (el.contentOrNull ?: "").split(',')
        else -> return null
    }
    // An empty set means the key was present but held nothing usable, while null means no usable
    // initials field.
    return parts.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
}

private fun QueueData.pacingInt(vararg names: String): Int? {
    val obj = pacing as? JsonObject ?: return null
    for (n in names) {
        val p = obj[n] as? JsonPrimitive ?: continue
        // Names are tried in order, and a value that doesn't parse falls through to the next name;
        // a quoted " 12 " still yields 12 through the trimmed fallback.
        p.intOrNull?.let { return it }
        p.contentOrNull?.trim()?.toIntOrNull()?.let { return it }
    }
    return null
}
fun QueueData.pacingNewTotal(): Int? = pacingInt("newTotal", "new_total")
fun QueueData.pacingNewInBatch(): Int? = pacingInt("newInBatch", "new_in_batch", "newBatch")
fun QueueData.pacingRemaining(): Int? = pacingInt("remainingNew", "remaining_new", "newRemaining", "remaining")
fun QueueData.pacingDailyNewLimit(): Int? = pacingInt("dailyNewLimit", "daily_new_limit")
fun QueueData.pacingDailyReviewLimit(): Int? = pacingInt("dailyReviewLimit", "daily_review_limit")
