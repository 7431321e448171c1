/*
 * Runs one update check through container.updates and writes its outcome into caller-owned Compose
 * state: a busy flag, the found update, a message, and whether that message reports a failure. The
 * busy flag is raised before the suspending check and lowered only after the result is applied.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.data.UpdateCheckResult
import com.miletor.app.data.UpdateInfo

// =========================================================================
// 软件更新 —— 检查是否有新版本，并更新提示信息。
// =========================================================================
internal suspend fun checkForUpdate(
    container: AppContainer,
    checkingUpdate: MutableState<Boolean>,
    foundUpdate: MutableState<UpdateInfo?>,
    updateMsg: MutableState<String?>,
    updateMsgIsBad: MutableState<Boolean>,
) {
    checkingUpdate.value = true
    val result = container.updates.check()
    // Each branch sets all three result states, so an update or error colour left from an earlier
    // check is replaced.
    when (result) {
        is UpdateCheckResult.Latest -> {
            foundUpdate.value = null
            updateMsg.value = "已是最新版本（${container.updates.currentVersionName}）"
            updateMsgIsBad.value = false
        }
        is UpdateCheckResult.Available -> {
            foundUpdate.value = result.info
            updateMsg.value = "发现新版本 ${result.info.latestVersion}（当前 ${result.info.currentVersion}）"
            updateMsgIsBad.value = false
        }
        is UpdateCheckResult.Failed -> {
            foundUpdate.value = null
            updateMsg.value = result.message
            updateMsgIsBad.value = true
        }
    }
    // Cleared after the message is written, so the idle state appears together with the new
    // message.
    checkingUpdate.value = false
}
