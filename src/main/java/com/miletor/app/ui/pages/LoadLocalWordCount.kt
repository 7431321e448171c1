/*
 * Syncs first and then reads the local word count; only the read is guarded, so an exception from
 * syncNow reaches the caller.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer

internal suspend fun loadLocalWordCount(
    container: AppContainer,
    localWordCount: MutableState<Int>,
) {
    // 先同步一次，再读取本地词数；读取失败时记为 0。
    container.sync.syncNow("settings-button")
    localWordCount.value = runCatching { container.local.localWordCount() }.getOrDefault(0)
}
