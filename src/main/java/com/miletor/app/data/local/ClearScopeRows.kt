package com.miletor.app.data.local

/** Clears [targetScope]'s words, states, logs and tombstones, then all settings and sync metadata. */
internal suspend fun LocalStore.clearScopeRowsInTransaction(targetScope: Long) {
    words.clearScope(targetScope)
    states.clearScope(targetScope)
    logs.clearScope(targetScope)
    db.tombstones().clearScope(targetScope)
    // These calls take no scope, so settings and metadata are cleared for every scope.
    settings.clear(); meta.clear()
}
