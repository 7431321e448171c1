package com.miletor.app.data.local

import androidx.room.withTransaction
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.db.WordTombstoneEntity
import com.miletor.app.data.remote.WordDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalStore(private val db: AppDatabase) {

    /* ---------------- sync-side queue mutations (IO threads, explicit scope) */

    /** Swaps a temporary id for the server-assigned id in one transaction. */
    suspend fun replaceTempId(tempId: Long, serverId: Long, now: Long): Unit = withContext(Dispatchers.IO) {
        db.withTransaction {
            replaceTempIdRows(tempId, serverId, now)
        }
    }

    suspend fun deleteLocalAfterPush(id: Long): Unit = withContext(Dispatchers.IO) {
        // Read outside the transaction and may be null; it is passed on as is.
        val row = words.byId(id)
        db.withTransaction { deleteLocalAfterPushRows(id, row) }
    }

    /** Moves an existing row back to a pending create under a fresh negative temp id;
     *  does nothing if the row is gone. */
    suspend fun demoteToPendingCreate(id: Long, now: Long): Unit = withContext(Dispatchers.IO) {
        val old = words.byId(id) ?: return@withContext
        val tmpId = negativeTempId(now)
        db.withTransaction { demoteToPendingCreateRows(id, tmpId, old, now) }
    }

    suspend fun tombstone(norm: String, scope: Long = scope()): Unit = withContext(Dispatchers.IO) {
        // Stamped with the wall clock, not a caller-supplied time.
        db.tombstones().put(WordTombstoneEntity(norm, scope, System.currentTimeMillis()))
    }

    suspend fun isTombstoned(norm: String, scope: Long = scope()): Boolean = withContext(Dispatchers.IO) {
        db.tombstones().count(scope, norm) > 0
    }

    /* ---------------- pull application */

    data class PullStats(val updated: Int, val added: Int, val removedDeleted: Int, val removedVanished: Int, val total: Int)

    /**
     * Merges the remote word set into local state in one transaction and returns the counts.
     */
    suspend fun applyRemotePull(remote: List<WordDto>, complete: Boolean, now: Long): PullStats = withContext(Dispatchers.IO) {
        val scope = scope()
        var updated = 0
        var added = 0
        var removedDeleted = 0
        var removedVanished = 0
        val remoteNorms = mutableSetOf<String>()

        /**
         * Counters are bumped through callbacks inside the transaction; if it throws, no stats are
         * returned.
         */
        db.withTransaction { applyRemotePullRows(remote, remoteNorms, scope, now, { removedDeleted++ }, { updated++ }, { added++ }, complete) { removedVanished++ } }

        /**
         * total is the size of the remote list, not the sum of the other counts.
         */
        PullStats(updated, added, removedDeleted, removedVanished, remote.size)
    }

    /** Writes the review state for a word from a remote row, keeping the local scheduling
     *  fields where a state already exists. */
    internal suspend fun upsertStateFromRemote(row: WordEntity, wordId: Long) {
        val existing = states.byWord(wordId)
        // A local interval wins over the remote stage, so a stage change alone does not reset the
        // schedule.
        val interval = existing?.intervalDays ?: intervalFromStage(row.stage)
        // A missing or non-positive stability falls back to the interval, capped at 180: with no
        // local state, stage 5 gives 15 days and stability 15.0.
        val stability = (existing?.stability ?: 0.0).takeIf { it > 0 } ?: interval.toDouble().coerceAtMost(180.0)
        states.upsert(
            ReviewStateEntity(
                wordId = wordId,
                userId = row.userId,
                dueDate = row.dueDate ?: existing?.dueDate ?: "",
                intervalDays = interval,
                stability = stability,
                ease = existing?.ease ?: 2.5,
                stage = row.stage,
                repetitions = existing?.repetitions ?: 0,
                lapses = existing?.lapses ?: 0,
                updatedAt = row.updatedAt.ifBlank { existing?.updatedAt ?: "" },
            )
        )
    }

    /**
     * Stages outside 0..7 are clamped first, so stage 9 maps like stage 7 to 60 days and a
     * negative stage to 0.
     */
    private fun intervalFromStage(stage: Int): Int = when (stage.coerceIn(0, 7)) {
        0 -> 0; 1 -> 1; 2 -> 2; 3 -> 4; 4 -> 7; 5 -> 15; 6 -> 30; else -> 60
    }

}
