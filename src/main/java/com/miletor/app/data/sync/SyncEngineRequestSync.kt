package com.miletor.app.data.sync

import kotlinx.coroutines.delay

/** 防抖外壳：短暂延时后调用 [runSync]。 */
suspend fun SyncEngine.debouncedSync(debounceMs: Long, reason: String) {
    // Zero or negative debounceMs syncs at once; calls are not merged or cancelled.
    if (debounceMs > 0) delay(debounceMs)
    runSync(reason)
}
