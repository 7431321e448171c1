/*
 * Wipes the local store through the container, resets the shown word count to zero and posts a
 * non-error note, with clearingLocal raised while clearAll runs.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer

internal suspend fun clearLocalCache(
    container: AppContainer,
    clearingLocal: MutableState<Boolean>,
    localWordCount: MutableState<Int>,
    msg: MutableState<String?>,
    msgIsError: MutableState<Boolean>,
) {
    clearingLocal.value = true
    container.local.clearAll()
    localWordCount.value = 0
    clearingLocal.value = false
    note(msg, msgIsError, "本地缓存已清空（服务器上的数据不受影响）；下次联网会重新拉回来。", error = false)
}
