/*
 * Room queries over the words table, scoped by user_id except those keyed by id. Library reads and
 * counts consider only rows with archived = 0, while byState, countByState, pendingCount and
 * byIntakeDate also include archived rows. page and countPage share one filter, so countPage gives
 * the total that page slices with limit and offset.
 */
package com.miletor.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface WordDao {
    /**
     * Returns every live word in the scope with no ORDER BY and no limit, so row order is
     * unspecified.
     */
    @Query("SELECT * FROM words WHERE user_id = :scope AND archived = 0")
    suspend fun all(scope: Long): List<WordEntity>

    /** 词库 +#/A-Z 计数：非归档词按 initial 分组。 */
    @Query("SELECT initial, COUNT(*) AS n FROM words WHERE user_id = :scope AND archived = 0 GROUP BY initial")
    suspend fun initialCounts(scope: Long): List<InitialCountRow>

    /**
     * Matches rows whatever their archived value. With no ORDER BY and a default cap of 200, it
     * returns an arbitrary subset when more rows match than countByState reports.
     */
    @Query("SELECT * FROM words WHERE user_id = :scope AND local_state = :state LIMIT :limit")
    suspend fun byState(scope: Long, state: String, limit: Int = 200): List<WordEntity>

    @Query("SELECT COUNT(*) FROM words WHERE user_id = :scope AND local_state = :state")
    suspend fun countByState(scope: Long, state: String): Int

    @Query("SELECT * FROM words WHERE id = :id")
    suspend fun byId(id: Long): WordEntity?

    /** 词库分页 + initial + 搜索。 */
    @Query(
        """SELECT * FROM words WHERE user_id = :scope AND archived = 0
             AND (:initial = '' OR initial = :initial)
             AND (:q = '' OR lemma_norm LIKE '%' || :q || '%' OR meaning_zh LIKE '%' || :q || '%')
             ORDER BY updated_at DESC LIMIT :limit OFFSET :offset"""
    )
    /**
     * An empty initial or q disables that filter, and q matches as a substring of lemma_norm or
     * meaning_zh. Rows come newest updated_at first, compared as text; for example, limit 20 with
     * offset 40 returns the third page.
     */
    suspend fun page(
        scope: Long, initial: String, q: String,
        limit: Int, offset: Int
    ): List<WordEntity>

    @Query(
        """SELECT COUNT(*) FROM words WHERE user_id = :scope AND archived = 0
             AND (:initial = '' OR initial = :initial)
             AND (:q = '' OR lemma_norm LIKE '%' || :q || '%' OR meaning_zh LIKE '%' || :q || '%')"""
    )
    /**
     * Uses the same WHERE as page but has no LIMIT or OFFSET, so it counts all rows that paging
     * can reach.
     */
    suspend fun countPage(scope: Long, initial: String, q: String): Int

    @Query("SELECT stage, COUNT(*) AS n FROM words WHERE user_id = :scope AND archived = 0 GROUP BY stage")
    suspend fun stageCounts(scope: Long): List<StageCountRow>

    @Query("SELECT COUNT(*) FROM words WHERE user_id = :scope AND archived = 0")
    suspend fun liveCount(scope: Long): Int

    @Query("SELECT COUNT(*) FROM words WHERE user_id = :scope AND archived = 0 AND mastered = 1")
    suspend fun masteredCount(scope: Long): Int

    /**
     * REPLACE removes any row with the same id before inserting, so every column is overwritten,
     * including local_state.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(word: WordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(words: List<WordEntity>)

    @Query("UPDATE words SET local_state = :state, local_updated_at = :at WHERE id = :id")
    suspend fun setState(id: Long, state: String, at: Long)

    @Query("DELETE FROM words WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM words WHERE user_id = :scope AND intake_date = :date ORDER BY created_at ASC")
    suspend fun byIntakeDate(scope: Long, date: String): List<WordEntity>

    @Query("SELECT COUNT(*) FROM words WHERE user_id = :scope AND local_state != 'synced'")
    suspend fun pendingCount(scope: Long): Int

    @Query("DELETE FROM words WHERE user_id = :scope")
    suspend fun clearScope(scope: Long)

    /** 把词条 id 从 oldId 改为 newId。 */
    @Query("UPDATE words SET id = :newId WHERE id = :oldId")
    suspend fun rekey(oldId: Long, newId: Long)

    /** 旧 scope 的未归档词并入目标 scope。 */
    @Query("UPDATE words SET user_id = :to WHERE user_id = :from AND archived = 0")
    suspend fun retargetUser(from: Long, to: Long)

    /** 按归一词形查未归档词。 */
    @Query("SELECT * FROM words WHERE user_id = :scope AND lemma_norm = :norm AND archived = 0 LIMIT 1")
    suspend fun byNorm(scope: Long, norm: String): WordEntity?
}
