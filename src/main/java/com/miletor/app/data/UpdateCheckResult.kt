/*
 * Lets a caller branch exhaustively over three outcomes: an update is available with its
 * UpdateInfo, the app is already current, or the check failed with a message.
 */
package com.miletor.app.data

/**
 * 更新检查结果，用于区分：
 * - Available：真有新版本
 * - Latest：已是最新版
 * - Failed：无法完成检查，并携带失败原因
 */
sealed interface UpdateCheckResult {
    data class Available(val info: UpdateInfo) : UpdateCheckResult
    data object Latest : UpdateCheckResult
    data class Failed(val message: String) : UpdateCheckResult
}
