/*
 * Room access to per-user word_tombstones: put records a deleted lemma_norm, remove and clearScope
 * drop rows, and count tests presence.
 */
package com.miletor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TombstoneDao {
    /**
     * The key is lemma_norm alone, so REPLACE overwrites any existing row for that norm, whatever
     * its user_id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(item: WordTombstoneEntity)

    @Query("DELETE FROM word_tombstones WHERE user_id = :scope AND lemma_norm = :norm")
    suspend fun remove(scope: Long, norm: String)

    @Query("DELETE FROM word_tombstones WHERE user_id = :scope")
    suspend fun clearScope(scope: Long)

    /** 查某 lemma_norm 是否在墓碑里（按用户 scope）。 */
    @Query("SELECT COUNT(*) FROM word_tombstones WHERE user_id = :scope AND lemma_norm = :norm")
    suspend fun count(scope: Long, norm: String): Int
}
