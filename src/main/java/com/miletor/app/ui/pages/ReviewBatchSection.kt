package com.miletor.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.remote.QueueData
import com.miletor.app.ui.components.InsetGroup
import com.miletor.app.ui.components.InsetRow

/** 本次张数（节奏）：每个批量选项一行，点选后写入 batch 并标记 batchTouched。 */
internal class ReviewBatchSection(
    private val loading: MutableState<Boolean>,
    private val preview: MutableState<QueueData?>,
    private val batch: androidx.compose.runtime.MutableState<Int>,
    private val previewLimit: MutableState<Int?>,
    private val batchTouched: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val batchHint = when {
            // While loading, the footer shows a fetching message rather than a hint from stale
            // preview data.
            loading.value -> "正在获取今日额度…" else -> batchHint(preview.value, batch.value, previewLimit.value)
        }
        InsetGroup(title = "本次张数（节奏）", footer = batchHint) {
            ReviewSettings.BATCH_CHOICES.forEachIndexed { i, b ->
                val label = batchText(b) + if (b >= 9999) "（今日全部待学新词）" else " 张"
                // The last row has no divider. Tapping any row, even the already selected one,
                // marks batchTouched.
                InsetRow(title = label, showDivider = i < ReviewSettings.BATCH_CHOICES.size - 1, selected = batch.value == b, onClick = {
                    batch.value = b; batchTouched.value = true
                })
            }
        }
    }
}
