package com.miletor.app.data.local

import androidx.room.withTransaction
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.ReviewHistoryEntry
import com.miletor.app.data.remote.WordDetailDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本地数据入口 + 客户端复习算法。
 */
class LocalStore(private val db: AppDatabase) {

    companion object {
        /**
         * Uses the device time zone, matching isoDate, so the two round-trip on the same device.
         */
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()

        fun isoNow(): String = Instant.now().toString()
    }


    suspend fun byId(id: Long): WordEntity? = withContext(Dispatchers.IO) { words.byId(id) }

    suspend fun detail(id: Long): WordDetailDto? = withContext(Dispatchers.IO) {
        val w = words.byId(id) ?: return@withContext null
        // Words awaiting deletion are hidden here, but reveal still serves them.
        if (w.localState == "pending_delete") return@withContext null
        val rs = states.byWord(id)
        val hist = logs.byWord(scope(), id, 8).map {
            ReviewHistoryEntry(isoDate(it.reviewedAt), it.quizType, it.grade, it.latencyMs)
        }
        w.toDetailDto(rs, hist)
    }

    suspend fun reveal(id: Long): RevealData? = withContext(Dispatchers.IO) {
        val w = words.byId(id) ?: return@withContext null
        val rs = states.byWord(id)
        RevealData(
            lemma = w.lemma,
            phonetic = w.phonetic,
            pos = w.posList(),
            forms = w.formsValue(),
            formsSource = w.formsSource.ifBlank { "rule" },
            meaningZh = w.meaningZh,
            sentences = emptyList(),
            stage = rs?.stage ?: w.stage,
            dueDate = rs?.dueDate ?: w.dueDate,
            mastered = w.mastered,
        )
    }

    suspend fun createLocal(items: List<CreateItem>, today: String, now: Long): LocalCreateResult =
        withContext(Dispatchers.IO) {
            val s = scope()
            var created = 0
            var updated = 0
            val touch = mutableListOf<WordEntity>()
            db.withTransaction {
                for (item in items) {
                    val lemma = item.lemma.trim()
                    // Blank lemmas are skipped and counted as neither created nor updated.
                    if (lemma.isBlank()) continue
                    val meaning = normalizeMeaning(item.meaningZh)
                    val exist = words.byLemma(s, lemma)
                    // Reusing the existing id makes the upsert replace the row. Meaning, schedule
                    // and sync state are kept from it, while phonetic, pos and forms are
                    // overwritten, with blank becoming null.
                    val ref = words.upsert(
                        WordEntity(
                            id = exist?.id ?: 0L,
                            userId = s,
                            lemma = lemma,
                            phonetic = item.phonetic.ifBlank { null },
                            pos = item.pos.ifBlank { null },
                            forms = item.forms.ifBlank { null },
                            meaningZh = exist?.meaningZh ?: meaning,
                            seedMeaning = exist?.seedMeaning ?: meaning,
                            stage = exist?.stage ?: 0,
                            dueDate = exist?.dueDate ?: today,
                            mastered = exist?.mastered ?: 0,
                            lapseCount = exist?.lapseCount ?: 0,
                            wrongCount = exist?.wrongCount ?: 0,
                            localState = exist?.localState ?: "pending_create",
                            localUpdatedAt = now,
                            serverWordId = exist?.serverWordId,
                            createdAt = exist?.createdAt ?: now,
                        ),
                    )
                    // 新词：补 word_state 排进队尾
                    if (exist == null || states.byWord(ref) == null) {
                        // With no review state for today the queue starts from 0.
                        val base = states.maxOrderToday(s, today) ?: 0
                        // The mask keeps the seed non-negative. The same day and lemma always give
                        // the same offset, so new words land past today's highest order in a
                        // repeatable shuffle.
                        val off = Scheduler.seeded((today + lemma).hashCode().toLong() and 0x7FFFFFFF, 1, 1000)
                        states.insert(
                            ReviewStateEntity(
                                wordId = ref, userId = s, stage = 0,
                                dueDate = today, mastered = 0, lapseCount = 0,
                                localDayOrder = base + 10 + off,
                                localState = "pending_create", localUpdatedAt = now,
                            ),
                        )
                    }
                    val out = words.byId(ref)
                    if (out != null) touch.add(out)
                    // An existing lemma counts as updated even when nothing changed.
                    if (exist == null) created++ else updated++
                }
            }
            LocalCreateResult(created, updated, touch)
        }

    suspend fun markDeleted(id: Long, now: Long): Boolean = withContext(Dispatchers.IO) {
        val w = words.byId(id) ?: return@withContext false
        // A word the server already has is only flagged so the delete can be sent on sync. A
        // pending_create word was never sent, so its row and review state go together in one
        // transaction. A word already pending_delete is left as is, and the call still returns
        // true.
        if (w.localState != "pending_create" && w.localState != "pending_delete") {
            words.setState(id, "pending_delete", now)
        } else if (w.localState == "pending_create") {
            db.withTransaction {
                states.deleteByWord(id)
                words.deleteById(id)
            }
        }
        true
    }

    suspend fun updateMeaning(id: Long, meaning: String, now: Long): Boolean = withContext(Dispatchers.IO) {
        val w = words.byId(id) ?: return@withContext false
        val m = normalizeMeaning(meaning)
        // A meaning that is blank after normalization is rejected and nothing is written.
        if (m.isBlank()) return@withContext false
        words.upsert(
            w.copy(meaningZh = m, localState = "pending_update", localUpdatedAt = now),
        )
        true
    }

    // ── 同步支持 ──

    suspend fun pendingWords(state: String, limit: Int = 200): List<WordEntity> =
        withContext(Dispatchers.IO) { words.byState(scope(), state, limit) }

}
