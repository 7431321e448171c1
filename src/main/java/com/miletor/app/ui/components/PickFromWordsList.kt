/*
 * Builds the word-picking panel for a self-built word pack, backed by a few pure helpers that
 * compute selection sets and page counts. The caller owns all the state: query, initial filter,
 * page, selected ids and the current page of candidates. The panel only reports user actions
 * through callbacks, and the caller is expected to feed the results back in as new parameters.
 * Candidates flagged alreadyInPack can never enter a selection, both in the helpers and in the
 * row, which drops its click handler. Selection is keyed by wordId, so ids picked on earlier pages
 * stay in the set while the user pages or filters.
 */
package com.miletor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow

import com.miletor.app.data.remote.WordPackCandidate
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing

/** 自建词库候选分页大小。 */
internal const val CANDIDATE_PAGE_SIZE: Int = 50

/** 单次提交的选词上限。 */
internal const val MAX_WORD_PACK_IMPORT_BATCH: Int = 500

/**
 * 候选选词瞬态纯函数：以 wordId 为身份切换/全选/页数计算（无 Compose 依赖）。
 */
internal fun toggleCandidateSelection(selected: Set<Long>, item: WordPackCandidate): Set<Long> =
    when {
        // This branch is checked first, so a word already in the pack leaves the set untouched
        // even if its id was somehow already present; the caller must not rely on a toggle to
        // remove it.
        item.alreadyInPack -> selected // 已在词单中：禁选
        // Otherwise it flips membership, e.g. {1, 2} toggled with wordId 2 gives {1}, and toggled
        // with wordId 5 gives {1, 2, 5}.
        selected.contains(item.wordId) -> selected - item.wordId
        else -> selected + item.wordId
    }

/**
 * Adds every selectable id on the given page to the existing set. It is a union, so ids chosen on
 * other pages are kept and ids already present are absorbed by the set.
 */
internal fun selectAllCandidatesOnPage(
    selected: Set<Long>,
    pageItems: List<WordPackCandidate>,
): Set<Long> {
    // Words already in the pack are filtered out here, matching the rule in
    // toggleCandidateSelection.
    val selectable = pageItems.asSequence().filter { !it.alreadyInPack }.map { it.wordId }.toList()
    // When the page has nothing selectable, the original set is returned as is rather than a
    // rebuilt copy.
    return if (selectable.isEmpty()) selected else selected + selectable
}

/**
 * Ceiling division with a floor of one page, so the pager never shows page 1 of 0. With pageSize
 * 50: 0 items gives 1, 100 gives (100+49)/50 = 2, and 120 gives 169/50 = 3. A pageSize of zero or
 * below is treated as 1, which avoids division by zero.
 */
internal fun totalCandidatePages(filteredCount: Int, pageSize: Int = CANDIDATE_PAGE_SIZE): Int =
    if (filteredCount <= 0) 1 else (filteredCount + pageSize.coerceAtLeast(1) - 1) / pageSize.coerceAtLeast(1)

/**
 * 自建词库选词区（单列，窄屏适配）：首字母胶囊 + 关键词搜索；每行可切换「已选」并显示词库状态；
 * 列表末尾页码，底部当前页全选 / 清空。
 *
 * 候选列表使用 [LazyColumn] 虚拟化。
 *
 * alreadyInPack 的词禁选并以次色显示「已加入」。
 */
@Composable
internal fun PickFromWordsList(
    query: String,
    onQueryChange: (String) -> Unit,
    selectedInitial: String,
    onInitialChange: (String) -> Unit,
    initialCounts: Map<String, Int>,
    items: List<WordPackCandidate>,
    totalCount: Int,
    filteredCount: Int,
    page: Int,
    pageSize: Int = CANDIDATE_PAGE_SIZE,
    loading: Boolean,
    errorMessage: String?,
    onRetry: () -> Unit,
    onPageChange: (Int) -> Unit,
    selectedWordIds: Set<Long>,
    onToggleSelect: (WordPackCandidate) -> Unit,
    onSelectAllCurrentPage: () -> Unit,
    onClearSelection: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The list state is remembered across recompositions, so the scroll position persists until
    // the effect below resets it.
    val listState = rememberLazyListState()
    // Used only to decide whether the pager item is shown and what it displays; the caller stays
    // responsible for keeping page inside 0 until totalPages.
    val totalPages = totalCandidatePages(filteredCount, pageSize)
    // The value is recomputed only when items changes. It gates the select-all button, so a page
    // whose words are all already in the pack disables it.
    val hasSelectable = remember(items) { items.any { !it.alreadyInPack } }

    // 翻页或筛选条件变化时回到列表顶部
    LaunchedEffect(page, selectedInitial, query) {
        // The effect also runs on first composition. The guard skips the scroll call when the list
        // is already at its top.
        if (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0) {
            // Jumps without animation, so a new page starts at its first row rather than keeping
            // the old page's offset.
            listState.scrollToItem(0)
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Every keystroke goes straight to onQueryChange; the field holds no text of its own and
        // only shows the query passed back in.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索单词") },
            label = null,
            singleLine = true,
            trailingIcon = if (query.isNotEmpty()) {
                {
                    // The clear button is only composed while the query is non-empty. Its minimum
                    // size of rowHeight gives it a full-height touch target, and its indication is
                    // null, so no ripple is drawn.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(
                                minWidth = Spacing.rowHeight,
                                minHeight = Spacing.rowHeight,
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                            ) { onQueryChange("") },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Tapping sends an empty query through the same callback as typing, so
                        // clearing follows the same path as a manual edit.
                        Text(
                            "✕",
                            color = Palette.label3,
                            fontSize = AppleTypography.footnoteSize,
                        )
                    }
                }
            } else null,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            colors = fieldColors(),
        )

        Spacer(Modifier.height(Spacing.sm))

        // Initial chips report the chosen initial through onInitialChange; the value "all" is the
        // one this panel treats as no initial filter (see the empty state below).
        InitialChips(
            counts = initialCounts,
            selected = selectedInitial,
            onSelect = onInitialChange,
        )

        Spacer(Modifier.height(Spacing.xs))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While loading, the counts are hidden, because filteredCount and totalCount may still
            // describe the previous result.
            Text(
                text = if (loading) "正在加载词库…" else "匹配 $filteredCount 条 · 词库共 $totalCount 条",
                color = Palette.label3,
                fontSize = AppleTypography.captionSize,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
            // The panel only warns once the selection grows past the batch limit; it does not stop
            // further toggles. With 501 ids selected the red note appears, and at exactly 500 it
            // does not.
            if (selectedWordIds.size > MAX_WORD_PACK_IMPORT_BATCH) {
                Text(
                    text = "单次上限 $MAX_WORD_PACK_IMPORT_BATCH 条",
                    color = Palette.destructive,
                    fontSize = AppleTypography.captionSize,
                    fontWeight = AppFontWeight.medium,
                )
            }
        }

        Spacer(Modifier.height(Spacing.xs))

        // The error bar is placed above the list instead of replacing it, so any items already
        // loaded stay visible and usable while a retry is possible.
        if (errorMessage != null) {
            ErrorBar(message = errorMessage, onRetry = onRetry)
            Spacer(Modifier.height(Spacing.xs))
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            when {
                // The full loading placeholder appears only when there is nothing to show yet; a
                // reload with items present keeps the old list on screen.
                loading && items.isEmpty() -> LoadingBox(text = "加载我的词库…")
                items.isEmpty() -> {
                    // Filtering counts as active when the query has non-blank text or an initial
                    // other than "all" is chosen, which picks between the "no match" and "empty
                    // library" messages.
                    val isFiltering = query.isNotBlank() || selectedInitial != "all"
                    EmptyState(
                        title = if (isFiltering) "没有匹配的词条" else "词库暂无词条",
                        description = if (isFiltering) "换个首字母或清空搜索关键词试试" else "先去「录入」页添加单词，或切换到「粘贴文本 / 表格」导入",
                        actionLabel = if (isFiltering) "清除筛选" else null,
                        onAction = if (isFiltering) {
                            {
                                // Clearing the filter resets both the query and the initial,
                                // because either one alone could still hide every word.
                                onQueryChange("")
                                onInitialChange("all")
                            }
                        } else {
                            // With no filter active there is nothing to clear, so the empty state
                            // gets no action.
                            null
                        },
                    )
                }
                else -> {
                    // The list fills the weighted Box, so it takes the height left between the
                    // header rows and the bottom bar and scrolls within it.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(Radius.group))
                            .background(Palette.surface1),
                        state = listState,
                    ) {
                        // Rows are keyed by wordId so they keep their state across reloads.
                        // LazyColumn rejects duplicate keys, so items must not repeat a wordId.
                        // The last row draws no divider, so none sits above the pager or the list's
                        // rounded bottom edge.
                        items(
                            count = items.size,
                            key = CandidateKeyFunction({ _, it -> it.wordId }, items),
                            contentType = CandidateContentTypeFunction(items),
                        ) { index -> CandidateItemContent(items, selectedWordIds, items, onToggleSelect)(this, index) }
                        // The pager is added as the last item of the list, so it scrolls with the
                        // rows instead of staying pinned. It is omitted when everything fits on
                        // one page. Its fixed key is a string, so it cannot clash with the Long
                        // wordId keys of the rows.
                        if (totalPages > 1) {
                            item(key = "candidate_pager", contentType = "pager") {
                                CandidatePagerItem(page, totalPages, pageSize, loading, onPageChange)(this)
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(Spacing.sm))

        // The bottom bar sits outside the weighted Box, so it stays visible however long the list
        // is.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = Spacing.rowHeight)
                .clip(RoundedCornerShape(Radius.group))
                .background(Palette.surface2)
                .border(
                    Spacing.hairline,
                    Palette.separator,
                    RoundedCornerShape(Radius.group),
                )
                .padding(horizontal = Spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The count covers every selected id across all pages and filters, not just the
            // visible rows.
            Text(
                text = "已选 ${selectedWordIds.size} 条",
                color = if (selectedWordIds.isNotEmpty()) {
                    // The label switches to the action color as soon as anything is selected.
                    Palette.action
                } else {
                    Palette.label2
                },
                fontSize = AppleTypography.footnoteSize,
                fontWeight = AppFontWeight.semiBold,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Select-all is disabled while loading, because items may still hold the previous
                // page and the ids added would not match what the user sees next.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minHeight = Spacing.rowHeight)
                        .clip(RoundedCornerShape(Radius.sm))
                        .clickable(enabled = hasSelectable && !loading) { onSelectAllCurrentPage() }
                        .padding(horizontal = Spacing.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label's color follows the same condition as the button's enabled flag,
                    // so it looks disabled exactly when taps are ignored.
                    Text(
                        text = "全选当前页",
                        color = if (hasSelectable && !loading) {
                            Palette.action
                        } else {
                            Palette.label4
                        },
                        fontSize = AppleTypography.footnoteSize,
                        fontWeight = AppFontWeight.medium,
                    )
                }
                // Clear works even while loading, since it empties the whole selection and does
                // not depend on the current page.
                Box(
                    modifier = Modifier
                        .defaultMinSize(minHeight = Spacing.rowHeight)
                        .clip(RoundedCornerShape(Radius.sm))
                        .clickable(enabled = selectedWordIds.isNotEmpty()) { onClearSelection() }
                        .padding(horizontal = Spacing.sm),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "清空",
                        color = if (selectedWordIds.isNotEmpty()) {
                            Palette.destructive
                        } else {
                            Palette.label4
                        },
                        fontSize = AppleTypography.footnoteSize,
                        fontWeight = AppFontWeight.medium,
                    )
                }
            }
        }
    }
}

/** 候选词行：左侧词条+词性+阶段与中文释义，右侧勾选框或「已加入」胶囊。 */
@Composable
internal fun CandidateWordRow(
    candidate: WordPackCandidate,
    selected: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    // The flag is read once and decides the background, clickability, alpha, text colors and
    // trailing control of the row.
    val alreadyInPack = candidate.alreadyInPack
    // The order of the cases matters: alreadyInPack wins over selected, so a word already in the
    // pack never shows the selected tint.
    val rowBg = when {
        alreadyInPack -> Palette.surface1
        selected -> Palette.actionTint
        else -> Palette.surface2
    }
    // Only mastered equal to 1 counts as mastered; any other value shows the stage, e.g. stage 3
    // renders as "S3".
    val stageLabel = if (candidate.mastered == 1) {
        "已掌握"
    } else {
        "S${candidate.stage}"
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = Spacing.rowHeight)
                .background(rowBg)
                .then(
                    if (!alreadyInPack) {
                        // Rows already in the pack get no click modifier at all. The ripple is
                        // turned off, so the tinted background is the only visual feedback.
                        Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onClick,
                        )
                    } else {
                        Modifier
                    },
                )
                .padding(start = Spacing.base, top = Spacing.sm, end = Spacing.sm, bottom = Spacing.sm)
                .alpha(if (alreadyInPack) 0.62f else 1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weight lets the text column take the space left by the trailing control, so long
            // lemmas and meanings get cut with an ellipsis instead of pushing the checkbox off the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = candidate.lemma,
                        color = if (alreadyInPack) Palette.label2 else Palette.label,
                        fontSize = AppleTypography.subheadSize,
                        fontWeight = AppFontWeight.medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // At most the first two parts of speech get badges; any others are not shown.
                    candidate.pos.take(2).forEach { PosBadge(pos = it) }
                    Text(
                        text = stageLabel,
                        color = Palette.label3,
                        fontSize = AppleTypography.captionSize,
                        style = TextStyle(fontFeatureSettings = "tnum"),
                    )
                }
                Spacer(Modifier.height(Spacing.xxs))
                // A blank meaning is shown as a dash, so the row keeps its two-line height.
                Text(
                    text = candidate.meaningZh.ifBlank { "—" },
                    color = if (alreadyInPack) Palette.label3 else Palette.label2,
                    fontSize = AppleTypography.captionSize,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(Spacing.sm))
            // Rows already in the pack show a static capsule instead of a checkbox, so they offer
            // no control that could select them.
            if (alreadyInPack) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radius.capsule))
                        .background(Palette.surface3)
                        .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "已加入",
                        color = Palette.label3,
                        fontSize = AppleTypography.captionSize,
                        fontWeight = AppFontWeight.medium,
                    )
                }
            } else {
                // The checkbox ignores the value it is given and calls onClick, so the row and the
                // box both run the same toggle and the caller decides the new state.
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onClick() },
                    colors = CheckboxDefaults.colors(
                        checkedColor = Palette.action,
                        uncheckedColor = Palette.label3,
                        checkmarkColor = Color.White,
                    ),
                )
            }
        }
        // The outer box paints surface2 under the inset, so the space left of the hairline matches
        // the row background rather than the list's surface1.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.surface2),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = Spacing.base)
                        .height(Spacing.hairline)
                        .background(Palette.separator),
                )
            }
        }
    }
}

/** 本地候选列表页脚分页。 */
@Composable
internal fun CandidatePagerRow(
    page: Int,
    pageCount: Int,
    pageSize: Int,
    loading: Boolean,
    onPageChange: (Int) -> Unit,
) {
    // page is zero-based, so the previous button works from the second page on; both buttons are
    // disabled while loading to prevent overlapping page requests.
    val canPrev = page > 0 && !loading
    // For example, with pageCount 3 the last page is index 2, where 2 + 1 < 3 is false, so next is
    // disabled.
    val canNext = page + 1 < pageCount && !loading
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = Spacing.rowHeight)
            .background(Palette.surface2)
            .padding(horizontal = Spacing.md, vertical = Spacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .defaultMinSize(minHeight = Spacing.rowHeight)
                .clip(RoundedCornerShape(Radius.sm))
                .clickable(enabled = canPrev) { onPageChange(page - 1) }
                .padding(horizontal = Spacing.sm),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "‹ 上一页",
                color = if (canPrev) Palette.action else Palette.label4,
                fontSize = AppleTypography.footnoteSize,
                fontWeight = AppFontWeight.medium,
            )
        }
        // The label shows a one-based page, e.g. index 0 of 3 pages reads "第 1 / 3 页".
        Text(
            text = "第 ${page + 1} / $pageCount 页（每页 $pageSize）",
            color = Palette.label3,
            fontSize = AppleTypography.captionSize,
            style = TextStyle(fontFeatureSettings = "tnum"),
        )
        // The callback asks for page + 1 and relies on canNext for bounds, so it is never called
        // past the last page.
        Box(
            modifier = Modifier
                .defaultMinSize(minHeight = Spacing.rowHeight)
                .clip(RoundedCornerShape(Radius.sm))
                .clickable(enabled = canNext) { onPageChange(page + 1) }
                .padding(horizontal = Spacing.sm),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "下一页 ›",
                color = if (canNext) Palette.action else Palette.label4,
                fontSize = AppleTypography.footnoteSize,
                fontWeight = AppFontWeight.medium,
            )
        }
    }
}
