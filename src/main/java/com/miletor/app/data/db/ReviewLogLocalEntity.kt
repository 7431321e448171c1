/*
 * Room row for one review log, indexed on word_id and synced so that per-word lookups and unsynced
 * scans avoid full-table reads. An id of 0 lets Room assign the key on insert.
 */
package com.miletor.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 本地复习日志。`synced=0` → 待同步上报（push）。
 */
@Entity(
    tableName = "review_logs",
    indices = [Index("word_id"), Index("synced")],
)
/**
 * The synced value defaults to 0, so a new log counts as unsynced unless the caller says
 * otherwise. The defaultValue on quiz_type also fills that column for rows inserted without it.
 */
data class ReviewLogLocalEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    @ColumnInfo(name = "word_id") val wordId: Long,
    val grade: String,
    val judge: String = "self",
    @ColumnInfo(name = "answer_raw") val answerRaw: String? = null,
    @ColumnInfo(name = "latency_ms") val latencyMs: Long? = null,
    @ColumnInfo(name = "reviewed_at") val reviewedAt: Long,
    // 1=已上报，0=待上报（默认 0）
    val synced: Int = 0,
    @ColumnInfo(name = "user_id") val userId: Long = 0L,
    @ColumnInfo(name = "session_id") val sessionId: String = "",
    // 默认题型 word2meaning
    @ColumnInfo(name = "quiz_type", defaultValue = "word2meaning")
    val quizType: String = "word2meaning",
)
