package com.miletor.app.data.local

import com.miletor.app.data.db.WordEntity

/**
 * Moves a word, its review state and its review logs from [id] to [newId],
 * then stores the row under the new id as pending_create.
 */
internal class DemoteToPendingCreate(
    private val store: LocalStore,
    private val id: Long,
    private val newId: Long,
    private val row: WordEntity,
    private val now: Long,
) {
    suspend operator fun invoke() {
        // The review state and logs are moved to newId before the word row.
        store.states.rekey(id, newId)
        store.logs.rekey(id, newId)
        store.words.rekey(id, newId)
        val rekeyed = row.copy(
            id = newId,
            localState = "pending_create",
            localUpdatedAt = now,
        )
        // All fields come from row, so any stored change made since row was read is overwritten.
        store.words.upsert(rekeyed)
    }
}
