package com.miletor.app.data.local

import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.db.ReviewLogDao
import com.miletor.app.data.db.ReviewStateDao
import com.miletor.app.data.db.SettingDao
import com.miletor.app.data.db.SyncMetaDao
import com.miletor.app.data.db.WordDao
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.WordListData
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalStore(
    internal val db: AppDatabase,
    private val scopeProvider: () -> Long,
) {
    private val requeuedKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    private val words: WordDao get() = db.words()
    private val states: ReviewStateDao get() = db.reviewStates()
    private val logs: ReviewLogDao get() = db.reviewLogs()
    private val settings: SettingDao get() = db.settings()
    private val meta: SyncMetaDao get() = db.syncMeta()

    fun scope(): Long = scopeProvider()

    suspend fun localWordCount(): Int = withContext(Dispatchers.IO) { words.liveCount(scope()) }
    suspend fun pendingWordCount(): Int = withContext(Dispatchers.IO) { words.pendingCount(scope()) }
    suspend fun pendingLogCount(): Int = withContext(Dispatchers.IO) { logs.unsyncedCount(scope()) }
    suspend fun pendingSettingCount(): Int = withContext(Dispatchers.IO) { settings.pendingCount() }
    suspend fun pendingTotal(): Int = pendingWordCount() + pendingLogCount() + pendingSettingCount()

    suspend fun pendingBreakdown(): PendingBreakdown = withContext(Dispatchers.IO) {
        PendingBreakdown(
            words.pendingCount(scope()),
            logs.unsyncedCount(scope()),
            settings.pendingCount(),
        )
    }

    suspend fun list(initial: String?, q: String?, page: Int, pageSize: Int): WordListData =
        withContext(Dispatchers.IO) {
            // The scope is read once, so the rows, the total count and the initial counts all come
            // from the same scope.
            val scopeId = scope()
            // Blank or "all" means no initial-letter filter
            val filter = initial?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() && it != "all" }
            // A blank search string counts as no search.
            val query = q?.trim()?.takeIf { it.isNotEmpty() }
            // A page size of zero or less becomes 1, and anything above 500 becomes 500.
            val size = pageSize.coerceIn(1, 500)
            val currentPage = page.coerceAtLeast(1)
            // Offset skips whole earlier pages. With page 3 and size 50 the offset is 100, and it
            // is never negative because the page is clamped to at least 1.
            val entities = words.page(scopeId, filter, query, size, (currentPage - 1) * size)
            WordListData(
                entities.map { it.toDto() },
                words.countPage(scopeId, filter, query),
                currentPage,
                size,
                initialCounts(scopeId),
            )
        }

    suspend fun allWords(): List<WordEntity> = withContext(Dispatchers.IO) { words.all(scope()) }

    companion object {
        const val DEFAULT_NEW_LIMIT = 20
        const val DEFAULT_REVIEW_LIMIT = 200
        const val KEY_CURSOR = "cursor"
        const val KEY_LAST_ERROR = "last_error"
        const val KEY_LAST_FULL_SYNC = "last_full_sync_at"
        const val KEY_SRS_PACE = "srs_pace"

        /**
         * Expects an ISO date such as "2024-01-31" and throws on other formats. The day starts at
         * midnight in the device's zone.
         */
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()

        /**
         * Returns a UTC instant string, unlike isoDate, which uses local time.
         */
        fun isoNow(): String = Instant.now().toString()
    }
}
