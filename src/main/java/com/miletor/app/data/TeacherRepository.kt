/*
 * Wraps the remote Api for the teacher screens: classes and their students, word packs and their
 * items, candidate words, counts from the word library, and two-student battles. Each public call
 * runs on Dispatchers.IO, gets an Api from the provider lambda at call time, and returns the
 * payload that unwrap() takes out of the response Envelope. Adding pack items, fetching candidates
 * and fetching library counts also catch HttpException. They read the error body, decode it as an
 * Envelope, and rethrow it as ApiException when it carries a non-blank error message. The class
 * holds no mutable state of its own.
 */
package com.miletor.app.data

import com.miletor.app.data.remote.AddItemsResult
import com.miletor.app.data.remote.AddPackItemsBody
import com.miletor.app.data.remote.Api
import com.miletor.app.data.remote.BattleAnswerBody
import com.miletor.app.data.remote.BattleAnswerResultDto
import com.miletor.app.data.remote.BattleDetailDto
import com.miletor.app.data.remote.ClassItemDto
import com.miletor.app.data.remote.ClassStudentDto
import com.miletor.app.data.remote.CreateBattleBody
import com.miletor.app.data.remote.CreateBattleResultDto
import com.miletor.app.data.remote.CreateClassBody
import com.miletor.app.data.remote.CreateWordPackBody
import com.miletor.app.data.remote.Envelope
import com.miletor.app.data.remote.ImportStudentsBody
import com.miletor.app.data.remote.ImportStudentsResultDto
import com.miletor.app.data.remote.WordPackCandidatesData
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto
import com.miletor.app.data.remote.WordPackItemInput

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

import retrofit2.HttpException

/**
 * The Api comes from a lambda rather than a fixed instance, so each request uses whatever Api the
 * provider returns at the moment of the call.
 */
class TeacherRepository(
    private val api: () -> Api,
) {
    private fun <T> runApi(block: () -> Envelope<T>): T {
        return try {
            block().unwrap()
        } catch (he: HttpException) {
            val raw = runCatching { he.response()?.errorBody()?.string() }.getOrNull()
            if (!raw.isNullOrBlank()) {
                val env = runCatching {
                    JsonHolder.json.decodeFromString(
                        Envelope.serializer(kotlinx.serialization.json.JsonElement.serializer()),
                        raw,
                    )
                }.getOrNull()
                val err = env?.error
                if (err != null && !err.message.isNullOrBlank()) {
                    throw ApiException(err.code, err.message)
                }
            }
            throw he
        }
    }

    suspend fun listClasses(): List<ClassItemDto> =
        withContext(Dispatchers.IO) { api().listClasses().unwrap() }

    /**
     * The name is trimmed before sending, so "  7A " goes out as "7A". No blank check is made
     * here, so an all-space name is sent as an empty string.
     */
    suspend fun createClass(name: String): ClassItemDto =
        withContext(Dispatchers.IO) { api().createClass(CreateClassBody(name = name.trim())).unwrap() }

    suspend fun deleteClass(classId: Long): JsonObject =
        withContext(Dispatchers.IO) { api().deleteClass(classId).unwrap() }

    suspend fun listStudents(classId: Long): List<ClassStudentDto> =
        withContext(Dispatchers.IO) { api().listStudents(classId).unwrap() }

    suspend fun importStudentsText(classId: Long, content: String): ImportStudentsResultDto =
        withContext(Dispatchers.IO) {
            // The format is always "text" and the content is passed through without trimming, so
            // any line layout in the pasted text reaches the server as typed.
            api().importStudents(
                classId = classId,
                body = ImportStudentsBody(format = "text", content = content),
            ).unwrap()
        }

    suspend fun listWordPacks(): List<WordPackDto> =
        withContext(Dispatchers.IO) {
            // The items list is the only part of the unwrapped payload that is returned, and any
            // other fields in it are dropped.
            api().listWordPacks().unwrap().items
        }

    suspend fun createWordPack(name: String): WordPackDto =
        withContext(Dispatchers.IO) {
            // As with classes, the pack name is trimmed but not checked for emptiness.
            api().createWordPack(CreateWordPackBody(name = name.trim())).unwrap()
        }

    suspend fun deleteWordPack(packId: Long): JsonObject =
        withContext(Dispatchers.IO) { api().deleteWordPack(packId).unwrap() }

    suspend fun listWordPackItems(packId: Long): List<WordPackItemDto> =
        withContext(Dispatchers.IO) {
            api().listWordPackItems(packId).unwrap().items
        }

    suspend fun deleteWordPackItem(packId: Long, itemId: Long): JsonObject =
        withContext(Dispatchers.IO) { api().deleteWordPackItem(packId, itemId).unwrap() }

    /**
     * The four addPackItems* helpers below all end up here. Each fills a different input field of
     * AddPackItemsBody, so error translation happens in one place for every way of adding items.
     */
    suspend fun addWordPackItems(packId: Long, body: AddPackItemsBody): AddItemsResult =
        withContext(Dispatchers.IO) {
            try {
                api().addWordPackItems(packId, body).unwrap()
            } catch (he: HttpException) {
                // Reading the error body inside runCatching means a missing response, a missing
                // body or a failed read all give null. Any of these skips the decode and rethrows
                // the original exception.
                val raw = runCatching { he.response()?.errorBody()?.string() }.getOrNull()
                if (!raw.isNullOrBlank()) {
                    // The payload type is decoded as a generic JsonElement, so an error envelope
                    // parses whatever its data shape is. Only its error part is looked at, and
                    // malformed JSON gives a null envelope instead of a new exception.
                    val env = runCatching {
                        JsonHolder.json.decodeFromString(
                            Envelope.serializer(kotlinx.serialization.json.JsonElement.serializer()),
                            raw,
                        )
                    }.getOrNull()
                    val err = env?.error
                    // Only an error with a non-blank message is turned into ApiException, carrying
                    // the server's code and message. A blank message or a missing error lets the
                    // HttpException escape unchanged.
                    if (err != null && !err.message.isNullOrBlank()) {
                        throw ApiException(err.code, err.message)
                    }
                }
                throw he
            }
        }

    /**
     * Sets only the text field of the body, leaving the other ways of supplying items unset in
     * this call.
     */
    suspend fun addPackItemsText(packId: Long, text: String): AddItemsResult =
        addWordPackItems(packId, AddPackItemsBody(text = text))

    suspend fun addPackItemsList(packId: Long, items: List<WordPackItemInput>): AddItemsResult =
        addWordPackItems(packId, AddPackItemsBody(items = items))

    suspend fun addPackItemsWordIds(packId: Long, wordIds: List<Long>): AddItemsResult =
        addWordPackItems(packId, AddPackItemsBody(wordIds = wordIds))

    /**
     * The delimiter, header flag and column indexes are optional and go to the body exactly as
     * given, nulls included. Column numbering is whatever the server expects and is not checked
     * here.
     */
    suspend fun addPackItemsTable(
        packId: Long,
        table: String,
        delimiter: String? = null,
        hasHeader: Boolean? = null,
        lemmaCol: Int? = null,
        meaningCol: Int? = null,
        posCol: Int? = null,
    ): AddItemsResult = addWordPackItems(
        packId,
        AddPackItemsBody(
            table = table,
            delimiter = delimiter,
            hasHeader = hasHeader,
            lemmaCol = lemmaCol,
            meaningCol = meaningCol,
            posCol = posCol,
        ),
    )

    /** Candidate words for a pack; blank filters and the "all" initial are sent as null. */
    suspend fun wordPackCandidates(
        packId: Long,
        filters: WordPackCandidateFilters = WordPackCandidateFilters(),
    ): WordPackCandidatesData = withContext(Dispatchers.IO) {
        try {
            api().wordPackCandidates(
                packId = packId,
                q = filters.q?.trim()?.takeIf { it.isNotEmpty() },
                initial = filters.initial?.trim()?.takeIf { it.isNotEmpty() && !it.equals("all", true) },
                stage = filters.stage,
                mastered = filters.mastered,
                limit = filters.limit.coerceIn(1, 200),
                offset = filters.offset.coerceAtLeast(0),
            ).unwrap()
        } catch (he: HttpException) {
            // Same error-body translation as in addWordPackItems: an ApiException when the
            // envelope has a non-blank message, otherwise the original HttpException.
            val raw = runCatching { he.response()?.errorBody()?.string() }.getOrNull()
            if (!raw.isNullOrBlank()) {
                val env = runCatching {
                    JsonHolder.json.decodeFromString(
                        Envelope.serializer(kotlinx.serialization.json.JsonElement.serializer()),
                        raw,
                    )
                }.getOrNull()
                val err = env?.error
                if (err != null && !err.message.isNullOrBlank()) {
                    throw ApiException(err.code, err.message)
                }
            }
            throw he
        }
    }

    /** Word library counts by initial letter. */
    suspend fun wordLibraryInitialCounts(): Map<String, Int> =
        withContext(Dispatchers.IO) {
            try {
                // Only countsByInitial is read from this response, so pageSize stays at 1 to keep the
                // returned page small.
                api().words(
                    page = 1,
                    pageSize = 1,
                ).unwrap().countsByInitial
            } catch (he: HttpException) {
                // Same error-body translation, applied to the library count request.
                val raw = runCatching { he.response()?.errorBody()?.string() }.getOrNull()
                if (!raw.isNullOrBlank()) {
                    val env = runCatching {
                        JsonHolder.json.decodeFromString(
                            Envelope.serializer(kotlinx.serialization.json.JsonElement.serializer()),
                            raw,
                        )
                    }.getOrNull()
                    val err = env?.error
                    if (err != null && !err.message.isNullOrBlank()) {
                        throw ApiException(err.code, err.message)
                    }
                }
                throw he
            }
        }

    /**
     * Defaults give 10 rounds, a 20 second limit and side "A" first. None of the values, including
     * whether studentAId differs from studentBId, is validated here.
     */
    suspend fun createBattle(
        classId: Long,
        packId: Long,
        studentAId: Long,
        studentBId: Long,
        rounds: Int = 10,
        timeLimitSec: Int = 20,
        firstSide: String = "A",
    ): CreateBattleResultDto =
        withContext(Dispatchers.IO) {
            api().createBattle(
                CreateBattleBody(
                    classId = classId,
                    packId = packId,
                    studentAId = studentAId,
                    studentBId = studentBId,
                    rounds = rounds,
                    timeLimitSec = timeLimitSec,
                    firstSide = firstSide,
                ),
            ).unwrap()
        }

    suspend fun submitBattleAnswer(
        battleId: Long,
        roundIdx: Int,
        answer: String,
        msUsed: Long?,
    ): BattleAnswerResultDto =
        withContext(Dispatchers.IO) {
            api().submitBattleAnswer(
                battleId,
                BattleAnswerBody(
                    roundIdx = roundIdx,
                    answer = answer.trim(),
                    msUsed = msUsed,
                ),
            ).unwrap()
        }

    /**
     * Unlike the pack calls, battle requests have no HttpException handling, so HTTP errors reach
     * callers as raw HttpException.
     */
    suspend fun getBattle(battleId: Long): BattleDetailDto =
        withContext(Dispatchers.IO) { api().getBattle(battleId).unwrap() }
}
