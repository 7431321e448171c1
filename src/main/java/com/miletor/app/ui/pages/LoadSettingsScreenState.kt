package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState

import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.remote.availableInitialCounts

/** Loads the settings screen state; availability falls back to the dashboard's initialDistribution, keys lowercased. */
private suspend fun loadSettingsScreenState(
    container: AppContainer,
    agentOn: MutableState<Boolean?>,
    localWordCount: MutableState<Int?>,
    review: MutableState<ReviewSettings?>,
    selected: MutableState<Set<String>>,
    optionsLoaded: MutableState<Boolean>,
    available: MutableState<Map<String, Int>>,
) {
    agentOn.value = container.agentConfigured()
    // A failed read reports 0 rather than leaving the value null.
    localWordCount.value = runCatching { container.local.localWordCount() }.getOrDefault(0)
    // Server-confirmed options win; otherwise the last saved options, then whatever loaded, then the defaults.
    val server = runCatching { container.settings.loadReviewSettings() }.getOrNull()
    // Settings that loaded but are not server-confirmed lose to the saved copy. With no saved copy
    // they are still used.
    val restored = if (server?.fromServer == true) server else container.reviewPrefs.last ?: server
    val loaded = restored ?: ReviewSettings.DEFAULT
    review.value = loaded
    selected.value = loaded.effectiveInitials
    container.reviewPrefs.last = loaded
    // Set before availability is fetched, so the options can show while counts are still loading.
    optionsLoaded.value = true

    val avail = runCatching {
        container.review.queue(loaded.mode, loaded.initialsParam)
    }.getOrNull()?.availableInitialCounts()
        ?: emptyMap()
    // When the queue yields no counts, use the dashboard's initialDistribution with trimmed,
    // lowercased keys, dropping empty ones.
    available.value = avail.ifEmpty {
        runCatching {
            val dashboard = container.stats.dashboard()
            val merged = mutableMapOf<String, Int>()
            for ((rawKey, rawValue) in dashboard.initialDistribution) {
                val key = rawKey.trim().lowercase()
                // Keys that match after trimming and lowercasing collapse into one entry, and the
                // later one overwrites the earlier.
                if (key.isNotEmpty()) merged[key] = rawValue
            }
            merged
        }.getOrDefault(emptyMap())
    }
    // Saved even when both sources gave nothing and the map is empty.
    container.reviewPrefs.available = available.value
}
