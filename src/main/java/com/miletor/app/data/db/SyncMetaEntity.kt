package com.miletor.app.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One sync bookkeeping value (cursor, last_full_sync_at, last_error, srs_pace …) under its key. */
@Entity(tableName = "sync_meta")
data class SyncMetaEntity(
    @PrimaryKey val key: String,
    val value: String,
)
