/*
 * Room key-value access to the sync_meta table: get reads one value by key, put writes with
 * replace-on-conflict, and remove or clear delete rows.
 */
package com.miletor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SyncMetaDao {
    @Query("SELECT value FROM sync_meta WHERE `key` = :key")
    suspend fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: SyncMetaEntity)

    @Query("DELETE FROM sync_meta WHERE `key` = :key")
    suspend fun remove(key: String)

    @Query("DELETE FROM sync_meta")
    suspend fun clear()
}
