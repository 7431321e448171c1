/*
 * Shows five labelled dashboard rows, each with one count and its unit, taken from a
 * DashboardData. It extends ColumnScope, so the rows stack inside whatever column the caller
 * supplies. A null data object shows every count as 0.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.miletor.app.data.remote.DashboardData
import com.miletor.app.ui.components.InsetRow
import com.miletor.app.ui.theme.Palette

@Composable
fun ColumnScope.DashboardMasteredRows(d: DashboardData?) {
    // The mastered count is always drawn in Palette.positive, whatever its value.
    InsetRow(
        title = "已掌握",
        chevron = true,
        trailing = {
            KpiMetricText(
                (d?.mastered ?: 0).toString(),
                "个",
                color = Palette.positive,
            )
        },
    )
    InsetRow(
        title = "历史补录",
        chevron = true,
        trailing = { KpiMetricText((d?.backfilledCount ?: 0).toString(), "个") },
    )
    InsetRow(
        title = "词库总量",
        chevron = true,
        trailing = { KpiMetricText((d?.total ?: 0).toString(), "个") },
    )
    InsetRow(
        title = "连续打卡",
        chevron = true,
        trailing = { KpiMetricText((d?.streak ?: 0).toString(), "天") },
    )
    // The overdue row has no chevron. Its colour depends on the value: 3 is drawn in
    // Palette.caution, while 0 stays Palette.label2.
    InsetRow(
        title = "逾期",
        chevron = false,
        trailing = {
            val od = d?.overdue ?: 0
            KpiMetricText(
                od.toString(),
                "个",
                color = if (od > 0) Palette.caution else Palette.label2,
            )
        },
    )
}
