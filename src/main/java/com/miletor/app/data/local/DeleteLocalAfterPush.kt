package com.miletor.app.data.local

import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.db.WordTombstoneEntity

/**
 * Deletes the word, its review state and its review logs locally, then
 * tombstones the row's normalized lemma when a row is given.
 */
internal class DeleteLocalAfterPush(
    private val store: LocalStore,
    private val id: Long,
    private val row: WordEntity?,
) {
    suspend operator fun invoke() {
        store.words.deleteById(id)
        store.states.delete(id)
        store.logs.deleteForWord(id)
        // Without a row nothing is tombstoned, because the lemmaNorm and userId come from it.
        if (row != null) {
            // Uses the current wall-clock time rather than any caller-supplied time.
            store.db.tombstones().put(
                WordTombstoneEntity(
                    lemmaNorm = row.lemmaNorm,
                    userId = row.userId,
                    deletedAt = System.currentTimeMillis(),
                ),
            )
        }
    }
}
