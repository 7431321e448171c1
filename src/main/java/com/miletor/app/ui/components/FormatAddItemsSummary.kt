package com.miletor.app.ui.components

import com.miletor.app.data.remote.AddItemsResult

/** One line for the toast and the sheet: added, skipped (when any) and the pack's new size (when given). */
fun formatAddItemsSummary(r: AddItemsResult): String = buildString {
    append("已加入 ${r.added} 条")
    if (r.skipped.isNotEmpty()) append("，跳过 ${r.skipped.size} 条")
    r.packCount?.let { append("（词块共 $it 条）") }
}
