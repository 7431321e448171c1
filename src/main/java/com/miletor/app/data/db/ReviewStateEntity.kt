package com.miletor.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 复习状态表（一词一行）。
 */
@Entity(tableName = "review_states")
data class ReviewStateEntity(
    @PrimaryKey @ColumnInfo(name = "word_id") val wordId: Long,
    @ColumnInfo(name = "user_id") val userId: Long = 0L,
    @ColumnInfo(name = "due_date") val dueDate: String = "",
    @ColumnInfo(name = "interval_days") val intervalDays: Int = 0,
    val stability: Double = 0.0,
    val ease: Double = 2.5,
    val stage: Int = 0,
    val repetitions: Int = 0,
    val lapses: Int = 0,
    @ColumnInfo(name = "updated_at") val updatedAt: String = "",
)
