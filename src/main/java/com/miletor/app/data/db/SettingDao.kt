/*
 * Key-value settings with a synced flag. put replaces a row by its key, pending and pendingCount
 * find rows where synced is 0, and markSynced flags one key as synced.
 */
package com.miletor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SettingDao {
    /**
     * key is quoted in backticks because KEY is an SQL keyword.
     */
    @Query("SELECT * FROM settings WHERE `key` = :key")
    suspend fun get(key: String): SettingKvEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: SettingKvEntity)

    @Query("SELECT * FROM settings ORDER BY `key`")
    suspend fun all(): List<SettingKvEntity>

    @Query("SELECT * FROM settings WHERE synced = 0")
    suspend fun pending(): List<SettingKvEntity>

    @Query("UPDATE settings SET synced = 1 WHERE `key` = :key")
    suspend fun markSynced(key: String)

    // 一键清空全部设置
    @Query("DELETE FROM settings")
    suspend fun clear()

    /** 计数所有 synced=0 的设置。 */
    @Query("SELECT COUNT(*) FROM settings WHERE synced = 0")
    suspend fun pendingCount(): Int
}
