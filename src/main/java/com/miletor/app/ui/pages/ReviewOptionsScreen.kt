/*
 * Shows a bottom sheet where the user picks the review direction, the initial-letter range and how
 * many new cards to release, then starts a review. On entry, a LaunchedEffect seeds the options
 * from the passed settings, the locally saved last options, the server settings or the built-in
 * default. It then loads per-letter counts and fetches one preview queue. Each preview is stored
 * with the options key it was fetched for, and the start button and start() use it only while that
 * key equals keyOf(currentSettings()); otherwise the card count is estimated from per-letter
 * counts. The Preview and Set-as-default buttons share workingPreview as a busy flag, and
 * ReviewBatchSection writes the batch choice back into the panel's own state objects.
 */
package com.miletor.app.ui.pages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewModes
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.availableInitialCounts
import com.miletor.app.data.remote.pacingDailyNewLimit
import com.miletor.app.data.remote.pacingNewInBatch
import com.miletor.app.data.remote.pacingNewTotal
import com.miletor.app.data.remote.pacingRemaining
import com.miletor.app.ui.components.InfoBar
import com.miletor.app.ui.components.InsetGroup
import com.miletor.app.ui.components.InsetRow
import com.miletor.app.ui.components.PrimaryButton
import com.miletor.app.ui.components.StaggeredEntrance
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * All option state is held in remembered MutableStates local to this composable. onDismiss is
 * reached from the back key, the scrim tap and the close label.
 */
@Composable
fun ReviewOptionsPanel(
    container: AppContainer,
    settings: ReviewSettings? = null,
    onDismiss: () -> Unit,
    onStart: (ReviewSettings, QueueData?) -> Unit,
) {
    // Used by the Preview and Set-as-default buttons; coroutines launched here are cancelled when
    // the panel leaves composition.
    val scope = rememberCoroutineScope()

    // 面板内的选项状态
    val mode = remember { mutableStateOf("mixed") }
    val initials = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Starts at DEFAULT_BATCH until the entry effect, defaultBatch or a tap in ReviewBatchSection
    // replaces it.
    val newLimit = remember { mutableStateOf(ReviewSettings.DEFAULT_BATCH) }          // 每日新词张数
    // Once true, the entry effect no longer overwrites newLimit with defaultBatch.
    val limitTouched = remember { mutableStateOf(false) }   // 张数是否已由选项或用户给定
    // While null, the header shows the placeholder text instead of a summary.
    val serverDefault = remember { mutableStateOf<ReviewSettings?>(null) } // 服务器回读
    val available = remember { mutableStateOf<Map<String, Int>>(emptyMap()) } // 各首字母可学词数
    val preview = remember { mutableStateOf<QueueData?>(null) }     // 按某组 options 预览
    val previewKey = remember { mutableStateOf("") }                // preview 对应的 options key
    // batchHint compares this with the current newLimit to decide whether the server's pacing
    // figures still apply.
    val previewReviewLimit = remember { mutableStateOf<Int?>(null) } // preview 请求时的张数
    // Starts true, so the batch footer shows its loading text until the entry effect finishes.
    val loading = remember { mutableStateOf(true) }
    // Busy flag shared by both mini buttons: it disables the start button, and their guards ignore
    // taps while a request runs.
    val workingPreview = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsError = remember { mutableStateOf(false) }

    // Sets the text and its error flag together; the flag picks the caution colour instead of the
    // positive one.
    fun note(msg: String, err: Boolean) {
        message.value = msg
        messageIsError.value = err
    }

    // 当前 options 转 ReviewSettings（给预览/保存/启动用）；keyOf 为选项的标识
    fun currentSettings() = ReviewSettings(
        mode = mode.value,
        initials = ReviewSettings.normalizeInitials(initials.value),
        fromServer = false,
        newLimit = newLimit.value,
    )
    // Joins mode, initialsParam and newLimit with "|", with a null limit as an empty last segment,
    // so changing any of the three makes a stored preview stale.
    fun keyOf(s: ReviewSettings) = "${s.mode}|${s.initialsParam}|${s.newLimit ?: ""}"

    // 启动：用当前 options。preview 仅当它恰好对应当前 options 才一并交出。
    fun start() {
        val s = currentSettings()
        // The local save is wrapped so that a failure there neither blocks starting nor skips the
        // reviewPrefs update.
        runCatching { container.tokenStore.saveLastReviewOptions(s) }
        container.reviewPrefs.last = s
        // A preview fetched for other letters, another mode or another count is dropped, and
        // onStart gets null instead.
        val matches = preview.value != null && previewKey.value == keyOf(s)
        onStart(s, if (matches) preview.value else null)
    }

    // 进入时：选项依次取传入值、上次本地保存、服务器默认、内置默认；随后按它向服务器取一次预览。
    LaunchedEffect(Unit) {
        // Each source is wrapped so that a failure becomes null and falls through the priority
        // chain below.
        val last = runCatching { container.tokenStore.loadLastReviewOptions() }.getOrNull()
        val server = runCatching { container.settings.loadReviewSettings() }.getOrNull()
        // The server value feeds the header only when fromServer is set, yet it is still used in
        // the fallback chain regardless.
        serverDefault.value = server?.takeIf { it.fromServer }
        // Priority: explicit settings, then the last local save, then the server reply, then
        // DEFAULT.
        val initial = settings ?: last ?: server ?: ReviewSettings.DEFAULT
        mode.value = initial.mode
        initials.value = initial.effectiveInitials
        // A concrete limit in the chosen settings counts as given, so the preview's default count
        // won't replace it.
        initial.newLimit?.let { newLimit.value = it; limitTouched.value = true }
        // Local counts let the pills show numbers before the server answers; an empty result
        // leaves available untouched.
        val counts = runCatching { container.words.initialCounts() }.getOrDefault(emptyMap())
        if (counts.isNotEmpty()) { available.value = counts; container.reviewPrefs.available = counts }
        loading.value = true
        // The request uses the chosen settings' own limit, which may be null even though the
        // newLimit state holds a number.
        runCatching { container.review.queue(initial.mode, initial.initialsParam, initial.newLimit) }
            .onSuccess { data ->
                preview.value = data
                // With a null initial limit, this stays null, so batchHint treats the server's
                // pacing figures as not matching and estimates instead.
                previewReviewLimit.value = initial.newLimit
                // Server per-letter counts replace the local ones only when non-empty, and both
                // copies are stored in reviewPrefs.
                val c = data.availableInitialCounts(); if (c.isNotEmpty()) { available.value = c; container.reviewPrefs.available = c }
                // 张数未给定时才用预览得出的默认张数
                if (!limitTouched.value) newLimit.value = defaultBatch(data)
                // 预览即按当前选项生成，标记为对应当前 options
                previewKey.value = keyOf(currentSettings())
            }.onFailure { e ->
                note(e.displayError("连不上服务器，先按上次的选项开始也可以"), true)
            }
        // Cleared on both outcomes.
        loading.value = false
    }

    BackHandler { onDismiss() }
    Box(Modifier.fillMaxSize()) {
        // The translucent scrim covers the whole screen; tapping outside the sheet dismisses it.
        Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable { onDismiss() })
        // The sheet takes 92% of the height, is anchored at the bottom and has only its top
        // corners rounded.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.92f)
                .clip(RoundedCornerShape(topStart = Radius.sheet, topEnd = Radius.sheet))
                .background(Palette.canvas)
                .navigationBarsPadding()
                .padding(top = Spacing.md),
        ) {
            Box(Modifier.align(Alignment.CenterHorizontally).width(Spacing.buttonHeight * 0.8f).height(Spacing.xs)
                .clip(RoundedCornerShape(Radius.capsule)).background(Palette.separatorStrong))
            Spacer(Modifier.height(Spacing.md))
            Row(Modifier.padding(horizontal = Spacing.screenInset), verticalAlignment = Alignment.CenterVertically) {
                Text("开始复习", color = Palette.label, fontSize = AppleTypography.title2Size, fontWeight = AppFontWeight.bold)
                Spacer(Modifier.weight(1f))
                Text("关闭", color = Palette.action, fontSize = AppleTypography.subheadSize,
                    modifier = Modifier.clip(RoundedCornerShape(Radius.sm)).clickable { onDismiss() }.padding(horizontal = Spacing.sm, vertical = Spacing.xs))
            }
            Spacer(Modifier.height(Spacing.xxs))
            Text("服务器默认：${serverDefault.value?.summary ?: "读取中…"}", color = Palette.label3,
                fontSize = AppleTypography.captionSize, modifier = Modifier.padding(horizontal = Spacing.screenInset))
            Spacer(Modifier.height(Spacing.md))

            // Only this middle column scrolls; weight(1f) keeps the header and the button row
            // fixed.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                // ① 方向
                StaggeredEntrance(0) {
                    InsetGroup(header = "复习方向") {
                        DirectionChips(mode = mode)
                    }
                }
                Spacer(Modifier.height(Spacing.base))

                // ② 首字母范围
                StaggeredEntrance(1) {
                    InsetGroup(header = "复习范围（首字母）", footer = "亮色 = 该字母名下有词；一个都不选 / 全选 = 不限（全部字母）。") {
                        Column(Modifier.padding(horizontal = Spacing.base, vertical = Spacing.sm)) {
                            Text(rangeLabel(initials.value), color = Palette.label3, fontSize = AppleTypography.captionSize)
                            Spacer(Modifier.height(Spacing.xs))
                            // Toggling adds or removes the raw letter; normalization happens
                            // later, in currentSettings and rangeLabel.
                            LetterPills(initials.value, available.value) { l ->
                                initials.value = if (l in initials.value) initials.value - l else initials.value + l
                            }
                        }
                    }
                }
                Spacer(Modifier.height(Spacing.base))

                // ③ 每日新词：本次张数
                StaggeredEntrance(2) {
                    // The section receives the state objects themselves, so its taps write into
                    // this panel's state; the trailing () invokes it at once.
                    ReviewBatchSection(loading, preview, newLimit, previewReviewLimit, limitTouched)()
                }
                Spacer(Modifier.height(Spacing.md))
            }

            // The bar appears above the buttons after the first note call and stays until the next
            // note replaces it.
            message.value?.let { Box(Modifier.padding(horizontal = Spacing.screenInset)) { InfoBar(it, if (messageIsError.value) Palette.caution else Palette.positive) }; Spacer(Modifier.height(Spacing.sm)) }
            Row(Modifier.fillMaxWidth().padding(horizontal = Spacing.screenInset, vertical = Spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    // 主开始键显示预览出来的张数，预览不对应当前选项时按各首字母词数估算
                    PrimaryButton(countLabel(preview.value, previewKey.value, keyOf(currentSettings()), available.value, currentSettings()),
                        enabled = !workingPreview.value, modifier = Modifier.fillMaxWidth(), onClick = { start() })
                }
                // Shows an ellipsis while busy, and the guard below drops taps made during a
                // running request.
                SheetMiniButton(if (workingPreview.value) "…" else "预览") {
                    if (!workingPreview.value) {
                        // The settings are captured before launching, so the request and the
                        // stored key describe the same options even if chips change meanwhile.
                        val s = currentSettings()
                        scope.launch {
                            workingPreview.value = true
                            runCatching { container.review.queue(s.mode, s.initialsParam, s.newLimit) }
                                .onSuccess { data ->
                                    preview.value = data; previewReviewLimit.value = s.newLimit; previewKey.value = keyOf(s)
                                    // Unlike the entry effect, this replaces available even with
                                    // an empty map.
                                    val c = data.availableInitialCounts(); available.value = c; container.reviewPrefs.available = c
                                    note("已按当前选项问过服务器：${data.cards.size} 张卡", false)
                                }.onFailure { e -> note(e.displayError("查询数量失败，可先直接开始"), true) }
                            workingPreview.value = false
                        }
                    }
                }
                // Shares the busy flag with Preview, so the two requests never run at once from
                // this panel.
                SheetMiniButton("设为默认") {
                    if (!workingPreview.value) {
                        val s = currentSettings()
                        scope.launch {
                            workingPreview.value = true
                            // Only mode and initials go to the server; the count is kept locally
                            // on the next step.
                            runCatching { container.settings.saveReviewSettings(mode = s.mode, initialsParam = s.initialsParam) }
                                .onSuccess { saved ->
                                    // 连同当前张数一并记成上次选项
                                    container.reviewPrefs.last = saved.copy(newLimit = s.newLimit)
                                    // If the reply lacks fromServer, serverDefault is cleared, the
                                    // header shows the placeholder again and the message is
                                    // flagged as an error.
                                    if (saved.fromServer) { serverDefault.value = saved; note("已设为默认：${saved.summary}（两端共享）", false) }
                                    else { serverDefault.value = null; note("服务器未返回 review_mode 字段，已在本机生效", true) }
                                }.onFailure { e -> note(e.displayError("设为默认失败，本次选择仍然有效"), true) }
                            workingPreview.value = false
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compact button with no enabled state; callers guard their own clicks.
 */
@Composable private fun SheetMiniButton(text: String, onClick: () -> Unit) {
    Box(Modifier.height(Spacing.buttonHeight * 0.68f).clip(RoundedCornerShape(Radius.sm))
        .background(Palette.surface3).clickable(onClick = onClick).padding(horizontal = Spacing.base),
        contentAlignment = Alignment.Center) {
        Text(text, color = Palette.label, fontSize = AppleTypography.footnoteSize, fontWeight = AppFontWeight.medium)
    }
}

// 复习方向 chip（英→中 / 中→英 / 混合）：点选只改本次的 mode，不存服务器。
@Composable private fun DirectionChips(mode: MutableState<String>) {
    Row(Modifier.padding(horizontal = Spacing.base, vertical = Spacing.sm), horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
        // A tap writes only the local mode state; nothing is sent until start or Set as default.
        for (m in ReviewModes.all) ModeChip(ReviewModes.label(m), mode.value == m) { mode.value = m }
    }
}

// 首字母 pill：选中为 actionTint 底 + action 字色；已知数量时无词的字母置灰，有词的在字母后显示数量。
@OptIn(ExperimentalLayoutApi::class)
@Composable private fun LetterPills(selected: Set<String>, available: Map<String, Int>, onToggle: (String) -> Unit) {
    // Before any counts are known, no letter is greyed and no numbers are shown.
    val showCounts = available.isNotEmpty()
    FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        for (l in ReviewSettings.ALL_LETTERS) {
            val count = available[l] ?: 0
            // Disabled only changes the colour; the pill stays clickable, so a letter with no
            // words can still be selected.
            val disabled = showCounts && count <= 0
            val isSel = l in selected
            // The selected colour wins over the disabled grey.
            val fg = when { isSel -> Palette.action; disabled -> Palette.label4; else -> Palette.label }
            val qty = if (isSel) Palette.action else Palette.label3
            Row(
                Modifier.height(Spacing.buttonHeight * 0.60f).clip(RoundedCornerShape(Radius.capsule))
                    .background(if (isSel) Palette.actionTint else Palette.surface3)
                    .clickable { onToggle(l) }.padding(horizontal = Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(l.uppercase(), color = fg, fontSize = AppleTypography.footnoteSize, fontWeight = if (isSel) AppFontWeight.semiBold else AppFontWeight.normal)
                if (showCounts && count > 0) {
                    Spacer(Modifier.width(Spacing.xxs))
                    Text("$count", color = qty, fontSize = AppleTypography.captionSize)
                }
            }
        }
    }
}

// 「复习范围」的文字：未限定时为全部字母。
private fun rangeLabel(initials: Set<String>): String {
    // If normalization returns {"b","a"}, the result is "字母 A,B"; an empty result means no limit.
    val ini = ReviewSettings.normalizeInitials(initials)
    if (ini.isEmpty()) return "全部字母"
    return "字母 ${ini.sorted().joinToString(",") { it.uppercase() }}"
}

// 开始键主文案：预览仅当对应当前 options（previewKey 匹配）时采用其卡数；
// 否则按各首字母可学词数汇总，都没有时显示省略号。
private fun countLabel(preview: QueueData?, previewKey: String, currentKey: String, available: Map<String, Int>, s: ReviewSettings): String {
    // A matching preview's exact card count takes precedence over any estimate.
    val n = if (preview != null && previewKey == currentKey) preview.cards.size else null
    // Example: with available {a=3, b=5} and effective initials {a, c}, the estimate is 3 + 0 = 3;
    // with all letters it is 8.
    val estimate = if (available.isNotEmpty()) { if (s.isAllLetters()) available.values.sum() else s.effectiveInitials.sumOf { available[it] ?: 0 } } else null
    // With no matching preview and no counts, the label reads "开始复习（… 张）".
    return "开始复习（${n ?: estimate ?: "…"} 张）"
}

/** 本次张数（节奏）：每个批量选项一行，点选后写入 batch 并标记 batchTouched。 */
internal class ReviewBatchSection(
    private val loading: MutableState<Boolean>,
    private val preview: MutableState<QueueData?>,
    private val batch: androidx.compose.runtime.MutableState<Int>,
    private val previewLimit: MutableState<Int?>,
    private val batchTouched: androidx.compose.runtime.MutableState<Boolean>,
) {
    /**
     * The operator lets the caller invoke an instance like a composable; the footer is recomputed
     * from the states on every recomposition.
     */
    @Composable
    operator fun invoke() {
        val batchHint = when {
            loading.value -> "正在获取今日额度…" else -> batchHint(preview.value, batch.value, previewLimit.value)
        }
        InsetGroup(header = "本次张数（节奏）", footer = batchHint) {
            // One row per BATCH_CHOICES entry; accent marks the current batch, and the last row
            // has no divider.
            ReviewSettings.BATCH_CHOICES.forEachIndexed { i, b ->
                val label = batchText(b) + if (b >= ReviewSettings.ALL_BATCH) "（今日全部待学新词）" else " 张"
                InsetRow(title = label, divider = i < ReviewSettings.BATCH_CHOICES.size - 1, accent = batch.value == b, onClick = {
                    batch.value = b; batchTouched.value = true
                })
            }
        }
    }
}

// 张数显示：9999 及以上表示全部。
private fun batchText(value: Int): String = if (value >= ReviewSettings.ALL_BATCH) "全部" else value.toString()

// 默认张数：取每日上限与今日待学的较小值，缺少或不足 1 时为 20。
private fun defaultBatch(data: QueueData?): Int {
    // No daily limit gives DEFAULT_BATCH, and no pending total gives the daily limit alone; with a
    // total of 0, min is 0 and DEFAULT_BATCH is used.
    val dailyLimit = data?.pacingDailyNewLimit() ?: return ReviewSettings.DEFAULT_BATCH
    val newTotal = data.pacingNewTotal() ?: return dailyLimit
    val min = minOf(dailyLimit, newTotal)
    return if (min >= 1) min else ReviewSettings.DEFAULT_BATCH
}

/**
 * Builds the footer from the preview's pacing figures, preferring the server's own numbers only
 * when the preview was requested with the limit now selected.
 */
internal fun batchHint(preview: QueueData?, newLimit: Int, requested: Int?): String {
    val newTotal = preview?.pacingNewTotal()
    val dailyLimit = preview?.pacingDailyNewLimit()
    // Without pacing figures, it shows counts.new when positive, else the card count, else 0.
    if (newTotal == null && dailyLimit == null) return "今日待复习 ${preview?.counts?.new?.takeIf { it > 0 } ?: preview?.cards?.size ?: 0} 张"
    // A null requested limit never equals an Int, so a preview fetched without a limit always
    // takes the estimate path.
    val matches = requested == newLimit
    // On a match, the server's in-batch figure is used, falling back to estimateRelease when it is
    // absent.
    val releasing = if (matches) preview?.pacingNewInBatch() ?: estimateRelease(newTotal, newLimit) else estimateRelease(newTotal, newLimit)
    // Example: 50 pending and 20 released leaves 30; the value is clamped so it never goes below
    // 0.
    val remaining = if (matches) preview?.pacingRemaining() ?: newTotal?.let { (it - releasing).coerceAtLeast(0) } else newTotal?.let { (it - releasing).coerceAtLeast(0) }
    val parts = mutableListOf<String>()
    newTotal?.let { parts += "今日待学 $it" }
    dailyLimit?.let { parts += "每天上限 $it" }
    // A release of ALL_BATCH or more reads as all; remaining is null only when neither a server
    // figure nor a pending total exists.
    parts += when {
        releasing >= ReviewSettings.ALL_BATCH -> "本次放出全部"
        remaining != null -> "本次放出 $releasing 后剩 $remaining"
        else -> "本次放出 $releasing 张"
    }
    return parts.joinToString(" · ")
}

/**
 * Examples: total 12 with a limit of 20 releases 12, total 12 with ALL_BATCH releases 12, and an
 * unknown total releases the limit itself.
 */
private fun estimateRelease(total: Int?, newLimit: Int): Int = when {
    total == null -> newLimit
    newLimit >= ReviewSettings.ALL_BATCH -> total
    else -> newLimit.coerceAtMost(total)
}
