package com.miletor.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.ui.components.InsetRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rows of the local data group: word count, manual sync and clearing the local cache.
internal class LocalDataRowsContent(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val localWordCount: MutableState<Int>,
    private val msg: MutableState<String?>,
    private val msgIsError: MutableState<Boolean>,
    private val clearingLocal: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable override fun invoke(columnScope: ColumnScope) {
        InsetRow(title = "本地词数", value = "${localWordCount.value} 个", divider = true)
        // The message is set before the coroutine starts, so it appears at tap time rather than
        // when the sync finishes.
        InsetRow(title = "立即同步", divider = true, onClick = {
        note(msg, msgIsError, "已开始同步", error = false)
        scope.launch {
            // Syncs first, then reads the count, so it reflects the synced data; if the sync
            // throws, the count is not refreshed.
            loadLocalWordCount(container, localWordCount)
        }
    })
        InsetRow(title = if (clearingLocal.value) "清空中…" else "清空本地缓存", divider = false, destructive = true, onClick = {
        // Ignore taps while a clear is already running.
        if (!clearingLocal.value) {
            scope.launch {
                clearLocalCache(container, clearingLocal, localWordCount, msg, msgIsError)
            }
        }
    })
    }
}
