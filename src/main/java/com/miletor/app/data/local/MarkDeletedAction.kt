/*
 * Deletes a word's row, its review state and its review logs by id.
 */
package com.miletor.app.data.local

internal class MarkDeletedAction(
    private val store: LocalStore,
    private val id: Long,
) {
    suspend operator fun invoke() {
        store.words.deleteById(id)
        store.states.delete(id)
        store.logs.deleteForWord(id)
    }
}
