/*
 * Moves a local word from its temporary id to the server id across state, logs and word, then
 * marks it synced.
 */
package com.miletor.app.data.local

internal class ReplaceTempIdAction(
    private val store: LocalStore,
    private val tempId: Long,
    private val serverId: Long,
    private val now: Long,
) {
    suspend operator fun invoke() {
        // With no word under tempId, nothing is rekeyed.
        val entity = store.words.byId(tempId) ?: return
        store.states.rekey(tempId, serverId)
        // 日志里的 word_id 从 tempId 改写为 serverId 。
        store.logs.rekey(tempId, serverId)
        store.words.rekey(tempId, serverId)
        store.words.upsert(entity.copy(id = serverId, localState = "synced", localUpdatedAt = now))
    }
}
