/*
 * Records one graded answer on the device. When a word row is given, it writes the next SRS state
 * for that word and user scope and copies due date, stage and mastered onto the word. It then
 * always saves the new pace in sync metadata and inserts a review log marked unsynced. The steps
 * run one after another, not inside a transaction.
 */
package com.miletor.app.data.local

import com.miletor.app.data.db.ReviewLogLocalEntity
import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.SyncMetaEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.GradeBody

/**
 * 在本地记录一次作答：写入新的 SRS 状态与词的 due_date / stage / mastered，
 * 保存新的 srs_pace，并插入一条评分日志。
 */
internal class GradeLocallyAction(
    private val word: WordEntity?,
    private val store: LocalStore,
    private val body: GradeBody,
    private val scope: Long,
    private val next: LocalSrsState,
    private val nextPace: Double,
    private val grade: String,
    private val now: Long,
) {
    /**
     * Returns whatever logs.insert returns for the new log row, so callers get the log's result
     * even when no word was given.
     */
    suspend operator fun invoke(): Long {
        // With a null word, the state and word rows are left alone, but the pace and the log are
        // still written.
        if (word != null) {
            store.states.upsert(
                ReviewStateEntity(
                    wordId = body.wordId,
                    userId = scope,
                    dueDate = next.dueDate,
                    intervalDays = next.intervalDays,
                    stability = next.stability,
                    ease = next.ease,
                    stage = next.stage,
                    repetitions = next.repetitions,
                    lapses = next.lapses,
                    updatedAt = LocalStore.isoNow(),
                ),
            )
            // 同步更新 words.due_date / stage / mastered 。
            store.words.upsert(
                word.copy(dueDate = next.dueDate, stage = next.stage, mastered = next.mastered),
            )
        }
        // The pace is stored as text through Double.toString, so 1.25 is saved as "1.25".
        store.meta.put(SyncMetaEntity("srs_pace", nextPace.toString()))
        // The log uses the caller's now as its review time, while the state's updatedAt comes from
        // LocalStore.isoNow().
        return store.logs.insert(
            ReviewLogLocalEntity(
                id = 0L,
                wordId = body.wordId,
                grade = grade,
                judge = body.judge,
                answerRaw = body.answerRaw,
                latencyMs = body.latencyMs,
                reviewedAt = now,
                userId = scope,
                sessionId = body.sessionId,
                quizType = body.quizType,
                synced = 0,
            ),
        )
    }
}
