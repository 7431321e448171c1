/*
 * Builds the "today" InsetGroup with a header and four rows: queue size, pending label, intake
 * count and review count. Null counts show as 0. The caller formats pendingLabel, and it is shown
 * exactly as given.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.Composable
import com.miletor.app.data.remote.DashboardData
import com.miletor.app.ui.components.InsetGroup
import com.miletor.app.ui.components.InsetRow

@Composable
fun DashboardTodayGroup(
    dailyLimit: Int?,
    todayCards: Int?,
    pendingLabel: String,
    d: DashboardData?,
) {
    // A footer appears only when dailyLimit is known. For example, 20 gives text containing "每日上限
    // 20 词", and null gives no footer.
    InsetGroup(
        footer = if (dailyLimit != null) {
            "每日上限 $dailyLimit 词；可在复习选项中调整本次张数。"
        } else {
            null
        },
        header = "今日指标",
    ) {
        // Only the queue row is highlighted.
        InsetRow(
            title = "今日队列",
            chevron = true,
            trailing = {
                KpiMetricText((todayCards ?: 0).toString(), "张", highlight = true)
            },
        )
        InsetRow(
            title = "待复习",
            chevron = true,
            trailing = { KpiMetricText(pendingLabel, "张") },
        )
        InsetRow(
            title = "今日存入量",
            chevron = true,
            trailing = { KpiMetricText((d?.todayIntake ?: 0).toString(), "个") },
        )
        // Only this last row has no chevron.
        InsetRow(
            title = "今日复习量",
            chevron = false,
            trailing = { KpiMetricText((d?.todayReviews ?: 0).toString(), "次") },
        )
    }
}
