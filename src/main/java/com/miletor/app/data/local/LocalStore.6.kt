package com.miletor.app.data.local

import androidx.room.withTransaction
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.db.ReviewLogLocalEntity
import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.SyncQueueEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.data.remote.GradeData
import com.miletor.app.data.remote.ReviewStateDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalStore(internal val db: AppDatabase) {
    // 本会话内已因 "again" 重新排队过的 sessionId:wordId:quizType
    private val requeuedKeys: MutableSet<String> = mutableSetOf()

    // 兼容旧调用方：直接写入一条本地复习日志，返回新行 id
    suspend fun insertLegacyLog(body: GradeBody, now: Long): Long = withContext(Dispatchers.IO) {
        // Writes only the log; state, word, pace and sync queue are left untouched.
        logs.insert(
            ReviewLogLocalEntity(
                0L,
                body.wordId,
                body.grade,
                body.judge,
                body.answerRaw,
                body.latencyMs,
                now,
                0,
                scope(),
                body.sessionId,
                body.quizType
            )
        )
    }

    // 离线批改：读取单词与复习状态，本地计算下一状态与 pace，在事务中落库并返回批改结果
    suspend fun gradeLocally(
        body: GradeBody,
        today: String,
        now: Long
    ): GradeData = withContext(Dispatchers.IO) {
        val sc = scope()
        val w = words.byId(body.wordId)
        val s = states.byWord(body.wordId)
        // 兜底起点 last state
        val last = LocalSrsState(
            stage = s?.stage ?: w?.stage ?: 0,
            ease = s?.ease ?: 2.5,
            intervalDays = s?.intervalDays ?: 0,
            stability = s?.stability ?: 0.0,
            repetitions = s?.repetitions ?: 0,
            lapses = s?.lapses ?: 0,
            dueDate = s?.dueDate ?: w?.dueDate ?: "",
            mastered = w?.mastered ?: 0
        )
        // Unknown grades are treated as "good", and this normalized grade, not body.grade, is what
        // gets logged.
        val g = body.grade.takeIf { it in setOf("again", "hard", "good", "easy") } ?: "good"
        // A missing or unparsable stored pace falls back to 1.0.
        val paceParam = meta.get("srs_pace")?.toDoubleOrNull()?.let { LocalSrs.clampPace(it) } ?: 1.0

        val next = LocalSrs.applyGrade(last, g, today, paceParam)
        val nextPace = LocalSrs.updatePace(paceParam, g)

        // Log, state, word, pace and queue entry commit together, so a failure leaves none of them
        // written.
        db.withTransaction {
            val pendingLog = logs.insert(
                ReviewLogLocalEntity(
                    0L,
                    body.wordId,
                    g,
                    body.judge,
                    body.answerRaw,
                    body.latencyMs,
                    now,
                    0,
                    sc,
                    body.sessionId,
                    body.quizType
                )
            )
            states.upsert(
                ReviewStateEntity(
                    userId = sc,
                    wordId = body.wordId,
                    stage = next.stage,
                    ease = next.ease,
                    intervalDays = next.intervalDays,
                    stability = next.stability,
                    repetitions = next.repetitions,
                    lapses = next.lapses,
                    dueDate = next.dueDate
                )
            )
            // Review counters are carried over unchanged; if the word row is missing, term and
            // meaning are written blank.
            words.update(
                WordEntity(
                    id = body.wordId, userId = sc, pos = w?.pos, term = w?.term ?: "",
                    meaning = w?.meaning ?: "", stage = next.stage, mastered = next.mastered,
                    correctCount = w?.correctCount ?: 0, wrongCount = w?.wrongCount ?: 0,
                    totalReviews = w?.totalReviews ?: 0, dueDate = next.dueDate
                )
            )
            meta.set("srs_pace", LocalSrs.clampPace(nextPace).toString())
            // The queue row references the log id returned above, so the log insert has to come
            // first.
            db.syncQueue().enqueue(SyncQueueEntity(type = "REVIEW", refId = pendingLog, op = "grade", payload = "{\"gradeRequestId\":${body.requestId.jsonEscaped()}}", ownerId = sc, pending = true))
        }

        val key = "${body.sessionId}:${body.wordId}:${body.quizType}"
        // Only the first "again" for a given session, word and quiz type is requeued, because add
        // returns false once the key is present; a later "again" there is flagged as confusion.
        // The set lives as long as this LocalStore.
        val requeue = g == "again" && requeuedKeys.add(key)
        GradeData(
            state = ReviewStateDto(next.stage, next.ease, next.intervalDays, next.dueDate, next.mastered),
            mastered = g != "again",
            requeue = requeue,
            // 同一会话内该题已重排过又答错时标混淆
            confusion = !requeue && g == "again"
        )
    }

}
