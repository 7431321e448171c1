package com.miletor.app.data.local

import com.miletor.app.data.db.SettingKvEntity

internal suspend fun LocalStore.applyRemoteSettingsRows(values: Map<String, String>, now: Long) {
    for ((key, value) in values) {
        val local = settings.get(key)
        if (local != null && local.synced == 0) continue // local pending edit wins
        // Stored with synced 1, so a later pull may overwrite this value.
        settings.put(SettingKvEntity(key, encodeScalar(value), now, 1))
    }
}
