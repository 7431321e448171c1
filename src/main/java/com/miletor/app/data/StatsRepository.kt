package com.miletor.app.data

import com.miletor.app.data.local.LocalStore
import com.miletor.app.data.local.todayLocal
import com.miletor.app.data.remote.DashboardData
import com.miletor.app.data.sync.LinkState
import com.miletor.app.data.sync.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The dashboard from the local store; a background sync is requested after each load. */
class StatsRepository(
    private val store: LocalStore,
    private val sync: SyncEngine,
) {
    /**
     * Volatile makes a dashboard written on the IO thread visible to cachedOrNull on any thread.
     */
    @Volatile
    private var cached: DashboardData? = null

    /** The last dashboard loaded. */
    fun cachedOrNull(): DashboardData? = cached

    /** The dashboard for [date] (today by default). */
    suspend fun dashboard(date: String? = null): DashboardData = withContext(Dispatchers.IO) {
        // A blank date means today.
        val day = date?.ifBlank { null } ?: todayLocal()
        val data = store.dashboard(day)
        cached = data
        // Sync is requested after the read, so the returned data does not include its results.
        sync.requestSync("stats.dashboard", SyncEngine.READ_REFRESH_MS)
        data
    }

    /** The link state from SyncEngine. */
    fun linkState(): LinkState = sync.status.value.link

    companion object {
        fun today(): String = todayLocal()

        /** The start of the current local day in ms. */
        fun startOfTodayMs(): Long = LocalStore.startOfDay(todayLocal())
    }
}
