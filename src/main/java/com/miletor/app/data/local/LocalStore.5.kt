package com.miletor.app.data.local

import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.remote.QueueCounts
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.QueueLimits
import com.miletor.app.data.remote.ReviewCardDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class LocalStore {

    companion object {
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        fun isoNow(): String = Instant.now().toString()
    }

    // ---- Queue engine: builds a review queue from the local database ----
    suspend fun buildQueue(
        mode: String,
        initials: String?,
        limit: Int?,
        newLimit: Int?,
        today: String,
    ): QueueData = withContext(Dispatchers.IO) {
        val scope = scope()
        val words = getWords().all(scope)
        val wordsById = words.associateBy { it.id }
        // reviewStateByWordId
        val stateByWord: Map<Long, ReviewStateEntity> =
            getStates().all(scope).associateBy { it.wordId }

        val initialSet = initials
            ?.split(',')
            ?.map { it.trim().lowercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet() ?: emptySet()

        val intakeCount = words.count { it.intakeDate == today }
        // The setting is parsed as a double, so a value stored as "20.0" still works. It is
        // truncated to an Int, and a negative value becomes 0.
        val dailyNewLimit = (settingValue("daily_new_limit")?.toDoubleOrNull()?.toInt() ?: 20).coerceAtLeast(0)
        val dailyReviewLimit = (settingValue("daily_review_limit")?.toDoubleOrNull()?.toInt() ?: 200).coerceIn(1, 500)
        val cappedNewLimit = (newLimit ?: dailyNewLimit).coerceAtLeast(0)
        // An explicit limit may go up to 10000, while the stored daily limit stays within 1..500.
        val safeLimit = (limit ?: dailyReviewLimit).coerceIn(1, 10000)

        // An empty set keeps every word. Set entries are lowercased, so a word matches only if its
        // stored initial is lowercase.
        val filtered = words.filter { initialSet.isEmpty() || it.initial in initialSet }

        val cards = filtered.map { entity ->
            val state = stateByWord[entity.id]
            QueueCandidate(
                wordId = entity.id,
                dueDate = state?.dueDate ?: entity.dueDate ?: "",
                stage = state?.stage ?: entity.stage,
                ease = state?.ease ?: 2.5,
                repetitions = state?.repetitions ?: 0,
                lapses = state?.lapses ?: 0,
                mastered = entity.mastered,
                createdAt = entity.createdAt,
            )
        }

        // The key string is the same for the same day and scope.
        val queueItems = buildLocalQueue(cards, today, cappedNewLimit, safeLimit, intakeCount, mode, "$today:u$scope")
        // Never-studied, non-mastered words count as new
        val newWords = cards.filter { it.mastered != 1 && it.stage == 0 && it.repetitions == 0 && it.lapses == 0 }
        val newWordIds = newWords.map { it.wordId }.toSet()
        // Due dates are compared as ISO yyyy-MM-dd strings, which sort the same way as the dates.
        // A word with no due date has "" and always counts as overdue.
        val dueCount = cards.count { it.mastered != 1 && it.wordId !in newWordIds && it.dueDate < today }
        val todayCount = cards.count { it.mastered != 1 && it.wordId !in newWordIds && it.dueDate == today }

        // Items whose word is missing are dropped, so the card count can be smaller than the
        // queue.
        val returnedCards = queueItems.mapNotNull { item ->
            val w = wordsById[item.wordId] ?: return@mapNotNull null
            ReviewCardDto(
                wordId = w.id,
                quizType = item.quizType,
                prompt = if (item.quizType == "meaning2word") w.meaningZh else "",
                pos = posList(w),
                initial = w.initial.uppercase(),
                lemma = if (item.quizType == "word2meaning") w.lemma else null,
                definition = null,
            )
        }

        val batchNew = queueItems.count { it.bucket == "new" }
        val batchReview = queueItems.count { it.bucket != "new" }

        // Counts all words, ignoring the initials filter, sorted by initial.
        val byInitial = JsonArray(
            words.groupingBy { it.initial }.eachCount().toSortedMap().map { (ini, cnt) ->
                buildJsonObject { put("initial", ini); put("count", cnt) }
            }
        )
        val deckStats = buildJsonObject {
            put("newTotal", newWords.size)
            put("newInBatch", batchNew)
            put("reviewInBatch", batchReview)
            // Clamped so that a batch with more "new" items than newWords never reports a negative
            // remainder.
            put("remainingNew", (newWords.size - batchNew).coerceAtLeast(0))
            put("dailyNewLimit", dailyNewLimit)
            put("dailyReviewLimit", dailyReviewLimit)
        }

        QueueData(
            queueId = "local-${UUID.randomUUID()}",
            cards = returnedCards,
            counts = QueueCounts(dueCount, todayCount, newWords.size, returnedCards.size),
            limits = QueueLimits(cappedNewLimit, safeLimit),
            effectiveSettings = buildJsonObject {
                put("mode", mode)
                put("initials", JsonArray(initialSet.sorted().map { JsonPrimitive(it) }))
                put("appliedInitials", JsonArray(initialSet.sorted().map { JsonPrimitive(it) }))
                put("local", true)
            },
            byInitial = byInitial,
            deckStats = deckStats,
        )
    }

}
