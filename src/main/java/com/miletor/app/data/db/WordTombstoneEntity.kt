package com.miletor.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 墓碑：记录已删词的 lemma_norm（按用户 scope）。
 */
@Entity(tableName = "word_tombstones")
data class WordTombstoneEntity(
    @PrimaryKey @ColumnInfo(name = "lemma_norm") val lemmaNorm: String,
    @ColumnInfo(name = "user_id", defaultValue = "0") val userId: Long = 0,
    @ColumnInfo(name = "deleted_at", defaultValue = "0") val deletedAt: Long = 0,
)
