package com.miletor.app.ui.components

/**
 * 解析預覽結果。
 * @param validCount  成功解析的有效詞彙數
 * @param failedLines 無法解析的行
 */
data class PasteTextPreview(
    val validCount: Int,
    val failedLines: List<PasteTextFailedLine>
) {
    /** failed lines 的計數 */
    val failedCount: Int get() = failedLines.size
}
