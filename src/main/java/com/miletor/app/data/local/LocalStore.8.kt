package com.miletor.app.data.local

import androidx.room.withTransaction
import com.miletor.app.data.JsonHolder
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.db.SyncMetaEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

class LocalStore(
    internal val db: AppDatabase,
    private val requeuedKeys: MutableSet<String>,
) {
    // Returns the JSON primitive's content, or the raw text when it is not valid JSON.
    private fun decodeScalar(raw: String): String {
        // Blank input returns "" without attempting a parse.
        if (raw.isBlank()) return ""
        return try {
            JsonHolder.json.parseToJsonElement(raw).jsonPrimitive.content
        } catch (e: Throwable) {
            // Object or array values also land here, because jsonPrimitive rejects them.
            raw
        }
    }

    /**
     * Wraps the text as a JSON string, e.g. hello becomes "hello" with quotes.
     */
    internal fun encodeScalar(value: String): String =
        try {
            JsonHolder.json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(value))
        } catch (e: Throwable) {
            "\"\""
        }

    suspend fun metaValue(key: String): String? = withContext(Dispatchers.IO) { getMeta().get(key) }

    suspend fun putMeta(key: String, value: String): Unit = withContext(Dispatchers.IO) {
        getMeta().put(SyncMetaEntity(key, value))
    }

    suspend fun lastFullSyncAt(): Long? = metaValue("last_full_sync_at")?.toLongOrNull()

    suspend fun markFullSync(at: Long): Unit = withContext(Dispatchers.IO) {
        getMeta().put(SyncMetaEntity("last_full_sync_at", at.toString()))
        // A successful full sync clears the previous sync error.
        getMeta().remove("last_error")
    }

    suspend fun markSyncError(message: String): Unit = withContext(Dispatchers.IO) {
        // Stored messages are capped at 300 characters.
        getMeta().put(SyncMetaEntity("last_error", message.take(300)))
    }

    suspend fun cursor(): String? = metaValue("cursor")

    suspend fun setCursor(value: String) = putMeta("cursor", value)

    companion object {
        // Expects an ISO date such as "2024-03-05" and throws on other formats; the result depends
        // on the device time zone.
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()

        fun isoNow(): String = Instant.now().toString()
    }

    /**
     * Re-points stored rows from user [from] to user [to].
     */
    suspend fun retargetUser(from: Long, to: Long): Unit = withContext(Dispatchers.IO) {
        db.retargetUserBlock(from, to, this@LocalStore)
    }

    /** Wipes the cached rows of the current scope. */
    suspend fun clearAll(): Unit = withContext(Dispatchers.IO) { clearScopeRows(scope()) }

    // Deletes the rows of the given scope in one transaction, then forgets the requeued keys.
    suspend fun clearScopeRows(targetScope: Long): Unit = withContext(Dispatchers.IO) {
        db.withTransaction { clearScopeRowsInTransaction(this@LocalStore, targetScope) }
        // Runs only after the transaction commits; if the delete throws, the requeued keys are
        // kept.
        requeuedKeys.clear()
    }

    suspend fun resetForAccountSwitch() {
        clearAll()
    }

    // ---- aggregates ----
    suspend fun initialCounts(): Map<String, Int> = withContext(Dispatchers.IO) { initialCounts(scope()) }

    private suspend fun initialCounts(scope: Long): Map<String, Int> {
        val out = LinkedHashMap<String, Int>()
        // Every bucket starts at zero so letters without words still appear, in a..z then "#"
        // order.
        for (c in 'a'..'z') out[c.toString()] = 0
        out["#"] = 0
        for (row in getWords().initialCounts(scope)) {
            val key = row.initial.lowercase()
            // Anything that is not a single a–z letter after lowercasing, such as a digit or "é",
            // is counted under "#".
            val bucket = if (key.length == 1 && key[0] in 'a'..'z') key else "#"
            out[bucket] = (out[bucket] ?: 0) + row.n
        }
        return out
    }

}
