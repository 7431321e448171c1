/*
 * Moves words, review states and logs from one user id to another inside a single Room
 * transaction.
 */
package com.miletor.app.data.local

import androidx.room.withTransaction

internal class RetargetUserAction(
    private val from: Long,
    private val to: Long,
    private val store: LocalStore,
) {
    suspend operator fun invoke() {
        // Equal ids leave nothing to move, so no transaction is opened.
        if (from == to) return
        store.db.withTransaction {
            store.words.retargetUser(from, to)
            store.states.retargetUser(from, to)
            store.logs.retargetUser(from, to)
        }
    }
}
