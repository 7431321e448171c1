/*
 * Room queries over review_logs. Reads and counts filter on user_id, while deleteForWord, rekey
 * and markSynced act on rows of every user. Unsynced rows are read oldest first in bounded batches
 * and flagged one at a time by id. retargetUser and rekey move existing rows to a new user or word
 * id in place.
 */
package com.miletor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ReviewLogDao {
    @Insert
    suspend fun insert(log: ReviewLogLocalEntity): Long

    @Query(
        "SELECT COUNT(*) FROM review_logs " +
            "WHERE user_id = :scope AND reviewed_at >= :from AND reviewed_at < :to",
    )
    /**
     * The window is half-open, so a log stamped exactly at to falls into the next window. With
     * from and to set to consecutive day starts, adjacent days never count the same log twice.
     */
    suspend fun countBetween(scope: Long, from: Long, to: Long): Int

    /**
     * This uses the same half-open window as countBetween. Every grade but again counts as correct.
     */
    @Query(
        "SELECT COUNT(*) FROM review_logs " +
            "WHERE user_id = :scope AND reviewed_at >= :from AND reviewed_at < :to AND grade != 'again'",
    )
    suspend fun correctBetween(scope: Long, from: Long, to: Long): Int

    @Query(
        "SELECT * FROM review_logs WHERE user_id = :scope " +
            "ORDER BY reviewed_at DESC LIMIT :limit",
    )
    suspend fun recent(scope: Long, limit: Int): List<ReviewLogLocalEntity>

    /** 某天起（含）的日志。 */
    @Query(
        "SELECT * FROM review_logs WHERE user_id = :scope " +
            "AND reviewed_at >= :from ORDER BY reviewed_at ASC",
    )
    /**
     * There is no upper bound, so this also returns logs stamped later than the current time.
     */
    suspend fun since(scope: Long, from: Long): List<ReviewLogLocalEntity>

    @Query(
        "SELECT * FROM review_logs WHERE user_id = :scope AND word_id = :wordId " +
            "ORDER BY reviewed_at DESC LIMIT :limit",
    )
    suspend fun byWord(scope: Long, wordId: Long, limit: Int): List<ReviewLogLocalEntity>

    @Query(
        "SELECT * FROM review_logs WHERE user_id = :scope AND synced = 0 " +
            "ORDER BY reviewed_at ASC LIMIT :limit",
    )
    /**
     * Rows come back oldest first, at most 300 by default, so earlier reviews are sent before
     * later ones and each batch stays bounded.
     */
    suspend fun unsynced(scope: Long, limit: Int = 300): List<ReviewLogLocalEntity>

    @Query("SELECT COUNT(*) FROM review_logs WHERE user_id = :scope AND synced = 0")
    suspend fun unsyncedCount(scope: Long): Int

    @Query("DELETE FROM review_logs WHERE user_id = :scope")
    suspend fun clearScope(scope: Long)

    @Query("UPDATE review_logs SET user_id = :to WHERE user_id = :from")
    suspend fun retargetUser(from: Long, to: Long)

    @Query("DELETE FROM review_logs WHERE word_id = :wordId")
    suspend fun deleteForWord(wordId: Long)

    @Query("UPDATE review_logs SET word_id = :newId WHERE word_id = :oldId")
    suspend fun rekey(oldId: Long, newId: Long)

    /**
     * Updates a single row by primary key, so a batch needs one call per log.
     */
    @Query("UPDATE review_logs SET synced = 1 WHERE id = :id")
    suspend fun markSynced(id: Long)
}
