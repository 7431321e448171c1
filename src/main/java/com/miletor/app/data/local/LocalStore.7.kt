package com.miletor.app.data.local

import androidx.room.withTransaction
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.db.SettingKvEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.DashboardData
import com.miletor.app.data.remote.DayPoint
import com.miletor.app.data.remote.HeatCell
import com.miletor.app.data.remote.StageCount
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalStore(private val db: AppDatabase) {

    // ---- helpers ---------------------------------------------------------
    companion object {
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()

        fun isoNow(): String = Instant.now().toString()
    }

    // ---- dashboard -------------------------------------------------------
    suspend fun dashboard(today: String): DashboardData = withContext(Dispatchers.IO) {
        val s = scope()
        val all = words.all(s)
        val stateById = states.all(s).associateBy { it.wordId }

        fun isFresh(w: WordEntity): Boolean {
            val st = stateById[w.id]
            // A word's stored state, when present, overrides the stage and due date held on the
            // word itself.
            val stage = st?.stage ?: w.stage; val reps = st?.repetitions ?: 0; val lapses = st?.lapses ?: 0
            return stage == 0 && reps == 0 && lapses == 0
        }
        fun dueOf(w: WordEntity): String = stateById[w.id]?.dueDate ?: w.dueDate ?: ""

        // Dates are ISO yyyy-MM-dd strings, so string order matches calendar order. Fresh words
        // (stage, repetitions and lapses all 0) and words with no due date are never counted as
        // due.
        val dueCount = all.count { it.mastered != 1 && !isFresh(it) && dueOf(it).isNotEmpty() && dueOf(it) < today }
        val dueTodayCount = all.count { it.mastered != 1 && !isFresh(it) && dueOf(it) == today }
        val masteredCount = all.count { it.mastered == 1 }
        val todayIntakeCount = all.count { it.intakeDate == today }
        val beforeTodayIntakeCount = all.count { it.intakeDate.isNotEmpty() && it.intakeDate < today && it.mastered != 1 }

        // Start of the day 29 days before today in the device zone, so the window covers 30 days
        // including today.
        val from = startOfDay(LocalDate.parse(today).minusDays(29).toString())
        val recentLogs = logs.since(s, from)
        // Logs are bucketed by device-local date, so a log's day can shift if the time zone
        // changes.
        val logsByDay = recentLogs.groupBy { isoDate(it.reviewedAt) }
        val todayLogs = logsByDay[today].orEmpty()
        val reviewedTodayCount = todayLogs.map { it.wordId }.distinct().size
        val reviewCountToday = todayLogs.size
        val correct = todayLogs.count { it.grade != "again" }
        // Null rather than 0 when there are no reviews today, which avoids dividing by zero.
        val accuracyToday = if (todayLogs.isEmpty()) null else correct.toDouble() / todayLogs.size

        val stageDistribution = all.groupingBy { (stateById[it.id]?.stage ?: it.stage) }.eachCount().toSortedMap()
            .map { (k, v) -> StageCount(k, v) }

        // Null and blank categories fall into the same bucket.
        val categoryHeatmap = all.groupingBy { (it.category ?: "其他").ifBlank { "其他" } }.eachCount()

        val last7Days = (6 downTo 0).map { delta ->
            val day = LocalDate.parse(today).minusDays(delta.toLong()).toString()
            val dayLogs = logsByDay[day].orEmpty()
            DayPoint(date = day, reviews = dayLogs.size, newWords = all.count { it.intakeDate == day })
        }

        val activity30 = (29 downTo 0).map { delta ->
            val day = LocalDate.parse(today).minusDays(delta.toLong()).toString()
            HeatCell(day, logsByDay[day]?.size ?: 0)
        }

        // streak: consecutive days of at least 1 review ending today (or yesterday)
        var streak = 0
        var cursorDate = LocalDate.parse(today)
        // If nothing has been reviewed yet today, counting starts at yesterday, so the streak
        // isn't shown as broken before today's first review.
        if (logsByDay[today].isNullOrEmpty()) cursorDate = cursorDate.minusDays(1)
        // The 3655-day cap bounds the loop whatever logsByDay holds.
        while (streak < 3655) {
            if (logsByDay[cursorDate.toString()].isNullOrEmpty()) break
            streak += 1
            cursorDate = cursorDate.minusDays(1)
        }

        DashboardData(
            today = today, todayIntakeCount = todayIntakeCount, reviewedTodayCount = reviewedTodayCount,
            reviewCountToday = reviewCountToday, accuracyToday = accuracyToday, dueTodayCount = dueTodayCount,
            dueCount = dueCount, masteredCount = masteredCount,
            totalWords = all.size, beforeTodayIntakeCount = beforeTodayIntakeCount, streakDays = streak,
            stageDistribution = stageDistribution,
            categoryHeatmap = categoryHeatmap.toSortedMap(), activity30 = activity30, last7Days = last7Days,
        )
    }

    // ---- settings --------------------------------------------------------
    suspend fun settingValue(key: String): String? = withContext(Dispatchers.IO) {
        settings.get(key)?.valueJson?.let { decodeScalar(it) }
    }

    /** All settings as their raw stored values, keyed by setting key. */
    suspend fun settingsSnapshot(): Map<String, String?> = withContext(Dispatchers.IO) {
        settings.all().associate { it.key to it.valueJson }
    }

    suspend fun putSetting(key: String, value: String, now: Long) {
        withContext(Dispatchers.IO) {
            // The last field 1 marks the value for upload, while applyRemoteSettings writes 0.
            settings.put(SettingKvEntity(key, encodeScalar(value), now, 1))
        }
    }

    /** Applies server settings locally without marking them for upload. */
    suspend fun applyRemoteSettings(values: Map<String, String>, now: Long) {
        withContext(Dispatchers.IO) {
            // All server values are written together or not at all.
            db.withTransaction {
                for ((k, v) in values) {
                    settings.put(SettingKvEntity(k, encodeScalar(v), now, 0))
                }
            }
        }
    }

}
