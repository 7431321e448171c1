package com.miletor.app.data.local

import com.miletor.app.data.JsonHolder
import com.miletor.app.data.db.MiletorDb
import com.miletor.app.data.db.ReviewStateDao
import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.WordDao
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.ReviewHistoryEntry
import com.miletor.app.data.remote.WordDetailDto
import com.miletor.app.data.remote.WordDto
import com.miletor.app.data.remote.WordForms
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.abs
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Device-local data layer for words and their review state.
 */
class LocalStore(db: MiletorDb) {

    val words: WordDao = db.wordDao()
    val reviewStates: ReviewStateDao = db.reviewStateDao()

    private fun posList(w: WordEntity): List<String> =
        runCatching {
            // Malformed or unparseable JSON yields an empty list instead of throwing, so one bad
            // row cannot break a listing.
            JsonHolder.json.decodeFromString(ListSerializer(String.serializer()), w.posJson)
        }.getOrElse { emptyList() }

    private fun tagsList(w: WordEntity): List<String> =
        runCatching {
            JsonHolder.json.decodeFromString(ListSerializer(String.serializer()), w.tagsJson)
        }.getOrElse { emptyList() }

    private fun formsValue(w: WordEntity): WordForms =
        runCatching {
            // Undecodable forms fall back to a default WordForms.
            JsonHolder.json.decodeFromString(WordForms.serializer(), w.formsJson)
        }.getOrElse { WordForms() }

    private fun WordEntity.toDto() = WordDto(
        id = id,
        lemma = lemma,
        initial = initial,
        pos = posList(this),
        meaningZh = meaningZh,
        phonetic = phonetic,
        forms = formsValue(this),
        formsSource = formsSource,
        tags = tagsList(this),
        stage = stage,
        dueDate = dueDate,
        mastered = mastered,
        intakeDate = intakeDate,
        createdAt = createdAt,
        updatedAt = updatedAt.ifBlank { null },
    )

    private fun WordEntity.toDetailDto(
        state: ReviewStateEntity?,
        history: List<ReviewHistoryEntry>,
    ) = WordDetailDto(
        id = id,
        lemma = lemma,
        initial = initial,
        pos = posList(this),
        meaningZh = meaningZh,
        phonetic = phonetic,
        forms = formsValue(this),
        formsSource = formsSource,
        tags = tagsList(this),
        stage = state?.stage ?: stage,
        dueDate = state?.dueDate ?: dueDate,
        mastered = mastered,
        intakeDate = intakeDate,
        createdAt = createdAt,
        meaningEn = meaningEn,
        examples = emptyList(),
        reviewStateDueDate = state?.dueDate ?: dueDate,
        reviewHistory = history,
    )

    internal data class ParsedCreate(
        val lemma: String,
        val meaning: String,
        val pos: List<String>,
        val phonetic: String? = null,
        val intakeDate: String? = null,
    )

    /** Builds a create request from an explicit lemma, or else by parsing the raw line. */
    internal fun parseCreateItem(item: CreateItem): ParsedCreate {
        // A non-blank explicit lemma wins, and raw is then ignored entirely.
        val lemma = item.lemma?.trim() ?: ""
        if (lemma.isNotEmpty()) {
            return ParsedCreate(
                lemma = WordsParse.normalizeLemma(lemma),
                meaning = item.meaning ?: "",
                pos = item.pos ?: emptyList(),
                intakeDate = item.intakeDate,
            )
        }
        val raw = item.raw?.trim() ?: ""
        if (raw.isEmpty()) {
            // Blank input yields an empty lemma rather than an error.
            return ParsedCreate("", "", emptyList(), intakeDate = item.intakeDate)
        }
        val p = WordsParse.parseLine(raw)
        // Part of speech parsed from the line takes precedence, and the item's list is used only
        // when the line gave none.
        val pos = p.pos.ifEmpty { item.pos ?: emptyList() }
        return ParsedCreate(
            lemma = p.lemma,
            meaning = p.meaning,
            pos = pos,
            intakeDate = p.intakeDate ?: item.intakeDate,
        )
    }

    /** Negative temp id derived from [now], stepping down past ids already taken by a word. */
    internal suspend fun negativeTempId(now: Long): Long {
        // Scaling by 1000 leaves 999 lower ids per millisecond before reaching the next
        // millisecond's start. For example, now = 5 gives -5000, then -5001 if that is taken.
        var id = -(abs(now) * 1000)
        while (words.byId(id) != null && id < 0) id -= 1
        return id
    }

    companion object {
        /**
         * Expects an ISO yyyy-MM-dd string, otherwise parse throws. Midnight is taken in the
         * device's time zone.
         */
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        fun isoNow(): String = Instant.now().toString()

        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()
    }
}
