/*
 * Room access to review_states, which holds one row per word_id. Writes use REPLACE, so saving a
 * state for an existing word overwrites the whole row. Scope queries filter on user_id, while
 * byWord, delete and rekey ignore the user.
 */
package com.miletor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReviewStateDao {
    @Query("SELECT * FROM review_states WHERE word_id = :wordId LIMIT 1")
    suspend fun byWord(wordId: Long): ReviewStateEntity?

    @Query("SELECT * FROM review_states WHERE user_id = :scope")
    suspend fun all(scope: Long): List<ReviewStateEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: ReviewStateEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(states: List<ReviewStateEntity>)

    @Query("DELETE FROM review_states WHERE user_id = :scope")
    suspend fun clearScope(scope: Long)

    @Query("UPDATE review_states SET user_id = :to WHERE user_id = :from")
    suspend fun retargetUser(from: Long, to: Long)

    @Query("DELETE FROM review_states WHERE word_id = :wordId")
    suspend fun delete(wordId: Long)

    /**
     * This changes the primary key, so if newId already has a row, the update fails on the
     * uniqueness constraint.
     */
    @Query("UPDATE review_states SET word_id = :newId WHERE word_id = :oldId")
    suspend fun rekey(oldId: Long, newId: Long)
}
