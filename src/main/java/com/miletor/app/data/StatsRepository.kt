package com.miletor.app.data

import com.miletor.app.data.local.LocalStore
import com.miletor.app.data.local.todayLocal
import com.miletor.app.data.remote.DashboardData
import com.miletor.app.data.sync.LinkState
import com.miletor.app.data.sync.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Дашборд из локального хранилища; после загрузки запрашивается фоновая синхронизация. */
class StatsRepository(
    private val store: LocalStore,
    private val sync: SyncEngine,
) {
    /**
     * Volatile makes a dashboard written on the IO thread visible to cachedOrNull on any thread.
     */
    @Volatile
    private var cached: DashboardData? = null

    /** Последний загруженный дашборд. */
    fun cachedOrNull(): DashboardData? = cached

    /** Дашборд за [date] (по умолчанию — сегодня). */
    suspend fun dashboard(date: String? = null): DashboardData = withContext(Dispatchers.IO) {
        // A blank date means today.
        val day = date?.ifBlank { null } ?: todayLocal()
        val data = store.dashboard(day)
        cached = data
        // Sync is requested after the read, so the returned data does not include its results.
        sync.requestSync("stats.dashboard", SyncEngine.READ_REFRESH_MS)
        data
    }

    /** Состояние связи из SyncEngine. */
    fun linkState(): LinkState = sync.status.value.link

    companion object {
        fun today(): String = todayLocal()

        /** Начало текущих локальных суток в мс. */
        fun startOfTodayMs(): Long = LocalStore.startOfDay(todayLocal())
    }
}
