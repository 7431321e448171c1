/*
 * Renders a daily dashboard that first shows cached stats and then refreshes them together with a
 * review queue. Composable-scoped MutableState holders are handed to loadDashboard, which writes
 * results into them; the screen reads them back when it recomposes. While loading is true, only
 * the top bar, the optional update banner and a LoadingBox are drawn. Otherwise a scrolling column
 * shows a retryable error bar, today's figures, mastery rows, stage distribution and a review
 * button. Both the initial effect and the error bar's retry go through loadDashboard.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.miletor.app.data.AppContainer
import com.miletor.app.data.UpdateInfo
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.DashboardData
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.pacingDailyNewLimit
import com.miletor.app.data.remote.pacingNewInBatch
import com.miletor.app.data.remote.pacingNewTotal
import com.miletor.app.ui.components.AppleTopBar
import com.miletor.app.ui.components.ErrorBar
import com.miletor.app.ui.components.InsetGroup
import com.miletor.app.ui.components.InsetRow
import com.miletor.app.ui.components.LoadingBox
import com.miletor.app.ui.components.PrimaryButton
import com.miletor.app.ui.components.StaggeredEntrance
import com.miletor.app.ui.components.UpdateBanner
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DashboardScreen(
    container: AppContainer,
    onStartReview: () -> Unit,
    info: UpdateInfo? = null,
    onUpdate: (UpdateInfo) -> Unit = {},
) {
    // Seeding from the cached value lets the screen show content straight away; loading starts
    // true only when nothing is cached.
    val dashboard = remember { mutableStateOf(container.stats.cachedOrNull()) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(dashboard.value == null) }
    val queue = remember { mutableStateOf<QueueData?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the fetch runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadDashboard(scope, container, dashboard, loading, error, queue)
    }

    val data = dashboard.value
    val queueData = queue.value
    // Prefer the pacing figures from the queue, falling back to raw counts and the dashboard total
    val pendingNew = queueData?.pacingNewTotal() ?: queueData?.counts?.new
    val pendingInBatch = queueData?.pacingNewInBatch() ?: queueData?.cards?.size
    val dailyNewLimit = queueData?.pacingDailyNewLimit()
    // The elvis chain falls through only on null, never on zero. A queue pacing total of 0 still
    // wins over a dashboard dueToday of 5. With no queue and dueToday 5 the count is 5, and with
    // neither it is 0.
    val dueCount = pendingNew ?: data?.dueToday ?: 0
    val dueCountText = "$dueCount"

    if (loading.value) {
        Column(Modifier.fillMaxSize().background(Palette.canvas)) {
            AppleTopBar("今日看板", largeTitle = true)
            DashboardUpdateBanner(info, onUpdate)
            Box(Modifier.fillMaxWidth().weight(1f)) {
                LoadingBox()
            }
        }
        // Returning early skips the scrollable layout entirely until loading turns false.
        return
    }

    val scrollState = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.canvas),
    ) {
        AppleTopBar("今日看板", largeTitle = true, state = scrollState)
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(scrollState),
        ) {
            DashboardUpdateBanner(info, onUpdate)
            error.value?.let {
                Box(Modifier.padding(horizontal = Spacing.screenInset)) {
                    ErrorBar(it) {
                        // A retry reuses the same loader in the composition's scope, so it
                        // refreshes both the dashboard and the queue.
                        loadDashboard(scope, container, dashboard, loading, error, queue)
                    }
                }
                Spacer(Modifier.height(Spacing.md))
            }

            StaggeredEntrance(index = 0) {
                DashboardTodayGroup(dailyNewLimit, pendingInBatch, dueCountText, data)
            }
            Spacer(Modifier.height(Spacing.base))

            StaggeredEntrance(index = 1) {
                InsetGroup(header = "掌握情况") {
                    DashboardMasteredRows(data)
                }
            }
            Spacer(Modifier.height(Spacing.base))

            StaggeredEntrance(index = 2) {
                InsetGroup(header = "阶段分布") {
                    stageDetail(data)
                }
            }
            Spacer(Modifier.height(Spacing.base))

            StaggeredEntrance(index = 3) {
                Box(Modifier.fillMaxWidth().padding(horizontal = Spacing.screenInset)) {
                    // The label changes when dueCount is 0, but the click always goes to
                    // onStartReview.
                    PrimaryButton(
                        text = if (dueCount > 0) "开始复习" else "随便看看词库",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onStartReview,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.sectionGap))
        }
    }
}

@Composable
private fun DashboardUpdateBanner(info: UpdateInfo?, onUpdate: (UpdateInfo) -> Unit) {
    // A null info draws nothing, so no padding is left behind.
    val updateInfo = info ?: return
    Box(Modifier.padding(horizontal = Spacing.screenInset, vertical = Spacing.sm)) {
        UpdateBanner(updateInfo, { onUpdate(updateInfo) })
    }
}

private fun loadDashboard(
    scope: CoroutineScope,
    container: AppContainer,
    dashboard: MutableState<DashboardData?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    queue: MutableState<QueueData?>,
) {
    scope.launch {
        // The spinner appears only when there is nothing to show yet; a retry with cached data
        // keeps the old content visible while it reloads.
        loading.value = dashboard.value == null
        error.value = null
        // The outbox is flushed only after the dashboard call succeeds; on failure, displayError
        // turns the throwable into the message for the error bar.
        runCatching { container.stats.dashboard() }
            .onSuccess {
                dashboard.value = it
                container.review.flushOutbox()
            }
            .onFailure {
                error.value = displayError(it, "加载失败")
            }
        // The queue fetch runs after the dashboard call whatever its outcome. Any failure is
        // silently dropped and the previous queue value stays. Without saved prefs the mode is
        // "mixed" and the other parameters are null.
        val prefs = container.reviewPrefs.last
        runCatching {
            container.review.queue(
                mode = prefs?.mode ?: "mixed",
                initials = prefs?.initialsParam,
                newLimit = prefs?.newLimit,
            )
        }.onSuccess { queue.value = it }
        // Loading is cleared only after both requests have finished, so the full layout appears
        // once the queue figures are known.
        loading.value = false
    }
}

/** One row per entry of [DashboardData.stageDistribution]; a null d shows no rows. */
@Composable
private fun ColumnScope.stageDetail(d: DashboardData?) {
    d?.stageDistribution.orEmpty().forEach { s ->
        InsetRow(title = "阶段 ${s.stage}", trailing = { KpiMetricText(s.count.toString(), "个") })
    }
}

@Composable
internal fun KpiMetricText(value: String, label: String, color: Color = Palette.label, highlight: Boolean = false) {
    Row(verticalAlignment = Alignment.Bottom) {
        Text(
            value,
            color = if (highlight) Palette.action else color,
            fontSize = AppleTypography.title2Size,
            fontWeight = AppFontWeight.semiBold,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
        Spacer(Modifier.width(Spacing.xxs))
        Text(
            label,
            modifier = Modifier.padding(bottom = Spacing.xxs),
            color = Palette.label3,
            fontSize = AppleTypography.captionSize,
        )
    }
}
