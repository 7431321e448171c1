/*
 * Renders the bulk add-words bottom sheet as a stateless view: every value and every change goes
 * through parameters, so the caller owns the tab, selection, inputs and submission state. The
 * sheet switches between picking from the word list, a paste tab and a table tab, and keeps the
 * error, last result and submit button below the tab area. pasteTextPreview and tablePreview turn
 * raw input into counts and failed rows, and the tab composables rerun them through remember only
 * when their inputs change. ChoiceRow is the shared capsule selector for tabs, delimiters and
 * column picks.
 */
package com.miletor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.miletor.app.data.remote.AddItemsResult
import com.miletor.app.data.remote.WordPackCandidate
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing

/**
 * 「批量加词」底部抽屉：词库挑选（[PickFromWordsList]）/ 粘贴文本 / 表格导入三个标签页，
 * 底部是错误、上次结果与提交按钮。所有状态由调用方持有。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordPackAddSheet(
    packName: String,
    tab: WordPackAddTab,
    onTabChange: (WordPackAddTab) -> Unit,
    query: String,
    onQueryChange: (String) -> Unit,
    initial: String,
    onInitialChange: (String) -> Unit,
    initialCounts: Map<String, Int>,
    items: List<WordPackCandidate>,
    total: Int,
    filtered: Int,
    page: Int,
    loading: Boolean,
    candidatesError: String?,
    onRetry: () -> Unit,
    onPageChange: (Int) -> Unit,
    selectedIds: Set<Long>,
    onToggle: (WordPackCandidate) -> Unit,
    onSelectAllPage: () -> Unit,
    onClearSelection: () -> Unit,
    pasteText: String,
    onPasteChange: (String) -> Unit,
    tableText: String,
    onTableTextChange: (String) -> Unit,
    delimiter: String,
    onDelimiterChange: (String) -> Unit,
    hasHeader: Boolean,
    headerDetected: Boolean,
    onHasHeaderChange: (Boolean) -> Unit,
    mapping: TableColumnMapping,
    onMappingChange: (TableColumnMapping) -> Unit,
    submitting: Boolean,
    error: String?,
    result: AddItemsResult?,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight at full height, so the 92% column below is
    // not cut off by a half-open state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.canvas,
    ) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.92f).padding(horizontal = Spacing.screenInset)) {
            Text("批量加词 · $packName", color = Palette.label, fontSize = AppleTypography.headlineSize, fontWeight = AppFontWeight.semiBold)
            Spacer(Modifier.height(Spacing.sm))
            ChoiceRow(WordPackAddTab.entries, tab, { it.label }, onTabChange)
            Spacer(Modifier.height(Spacing.sm))
            // weight(1f) gives the active tab only the height left after the title, tab row and
            // bottom bar, so the error, result and submit button stay visible however long the tab
            // grows; PasteTab and TableTab are ColumnScope extensions so their own weighted lists
            // can fill this space.
            Column(modifier = Modifier.fillMaxWidth().weight(1f)) {
                when (tab) {
                    WordPackAddTab.FROM_LIBRARY -> PickFromWordsList(
                        query = query, onQueryChange = onQueryChange, selectedInitial = initial, onInitialChange = onInitialChange,
                        initialCounts = initialCounts, items = items, totalCount = total, filteredCount = filtered, page = page,
                        loading = loading, errorMessage = candidatesError, onRetry = onRetry, onPageChange = onPageChange,
                        selectedWordIds = selectedIds, onToggleSelect = onToggle, onSelectAllCurrentPage = onSelectAllPage,
                        onClearSelection = onClearSelection,
                    )
                    WordPackAddTab.PASTE_TEXT -> PasteTab(pasteText, onPasteChange)
                    WordPackAddTab.TABLE -> TableTab(
                        tableText, onTableTextChange, delimiter, onDelimiterChange, hasHeader, headerDetected,
                        onHasHeaderChange, mapping, onMappingChange,
                    )
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            // The error and the last result each appear only while non-null, and both can show
            // together above the button.
            error?.let { ErrorBar(it); Spacer(Modifier.height(Spacing.xs)) }
            result?.let {
                Text(formatAddItemsSummary(it), color = Palette.positive, fontSize = AppleTypography.footnoteSize)
                Spacer(Modifier.height(Spacing.xs))
            }
            // Each tab has its own submit rule: at least one selected id on the library tab,
            // otherwise non-blank text; the preview's valid and failed counts play no part in
            // enabling the button.
            val canSubmit = when (tab) {
                WordPackAddTab.FROM_LIBRARY -> selectedIds.isNotEmpty()
                WordPackAddTab.PASTE_TEXT -> pasteText.isNotBlank()
                WordPackAddTab.TABLE -> tableText.isNotBlank()
            }
            // While submitting, both the label and the disabled state change, so a second tap
            // cannot resubmit; on the library tab the label carries the selection size, e.g. 3
            // selected ids give 加入 3 个词.
            PrimaryButton(
                text = when {
                    submitting -> "提交中…"
                    tab == WordPackAddTab.FROM_LIBRARY -> "加入 ${selectedIds.size} 个词"
                    else -> "加入词块"
                },
                enabled = canSubmit && !submitting,
                modifier = Modifier.fillMaxWidth(),
                onClick = onSubmit,
            )
            Spacer(Modifier.height(Spacing.base))
        }
    }
}

/** Preview of pasted lines as they will be sent: a line is valid with a word and a meaning after it. */
internal fun pasteTextPreview(text: String): PasteTextPreview {
    val parsed = text.lines().mapIndexedNotNull { i, raw -> if (raw.isBlank()) null else (i + 1) to raw.trim() }
    // A trimmed line is split once at its first whitespace run and is valid only if a second,
    // non-blank part exists: "apple 苹果 水果" is valid with meaning 苹果 水果, while a lone "apple"
    // fails.
    val ok = { line: String -> line.split(Regex("\\s+"), limit = 2).let { it.size == 2 && it[1].isNotBlank() } }
    // Every failed line gets the same reason 缺少释义, and its snippet is cut to 40 characters.
    return PasteTextPreview(
        parsed.count { ok(it.second) },
        parsed.filter { !ok(it.second) }.map { (n, raw) -> PasteTextFailedLine(n, raw.take(40), "缺少释义") },
    )
}

/** Preview of the table as it will be sent: a data row is valid with both a word and a meaning. */
internal fun tablePreview(text: String, delimiter: String, hasHeader: Boolean, mapping: TableColumnMapping): TablePreviewData {
    // Rows and their source line numbers come from splitTableRows; with hasHeader set, the first
    // row supplies the headers and is left out of every count.
    val rows = splitTableRows(text, delimiter)
    val data = if (hasHeader) rows.drop(1) else rows
    // The local cell helper reads a null index (no column chosen) and an index past the row's
    // cells both as an empty string instead of failing.
    val preview = data.map { r ->
        fun cell(i: Int?) = i?.let { r.cells.getOrNull(it) }.orEmpty()
        val lemma = cell(mapping.lemmaCol)
        val meaning = cell(mapping.meaningCol)
        // The word check runs first, so a row missing both word and meaning is reported as 缺少单词.
        val reason = when {
            lemma.isBlank() -> "缺少单词"
            meaning.isBlank() -> "缺少释义"
            else -> null
        }
        TablePreviewRow(r.lineNumber, lemma, meaning, cell(mapping.posCol), reason == null, reason)
    }
    // columnCount is the widest row including the header, so one long row widens all column
    // choices; the counts cover every data row while only the first PREVIEW_ROWS are listed. If
    // splitTableRows yields a header row, an apple/苹果 row and a pear row with no meaning, this
    // gives 2 data rows, 1 valid and 1 invalid.
    return TablePreviewData(
        delimiter, hasHeader, if (hasHeader) rows.firstOrNull()?.cells.orEmpty() else emptyList(),
        rows.maxOfOrNull { it.cells.size } ?: 0, data.size, preview.count { it.isValid }, preview.count { !it.isValid },
        preview.take(PREVIEW_ROWS),
    )
}

/**
 * Caps how many parsed rows the table tab lists; the totals still count every row.
 */
private const val PREVIEW_ROWS = 8

/**
 * Draws a horizontally scrolling row of capsules and fills the one equal to selected with the
 * action colour; if selected matches no option, none is highlighted.
 */
@Composable
private fun <T> ChoiceRow(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        options.forEach { o ->
            val on = o == selected
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Radius.capsule))
                    .background(if (on) Palette.action else Palette.surface2)
                    .clickable { onSelect(o) }
                    .padding(horizontal = Spacing.md, vertical = Spacing.xs),
            ) {
                Text(label(o), color = if (on) Palette.onPrimary else Palette.label2, fontSize = AppleTypography.footnoteSize, fontWeight = AppFontWeight.medium)
            }
        }
    }
}

@Composable
private fun InputField(value: String, onChange: (String) -> Unit, placeholder: String) {
    // The height is held between 120 and 200 dp, so a long paste scrolls inside the field instead
    // of pushing the preview and the submit bar out of the sheet.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 200.dp),
        placeholder = { Text(placeholder) },
        colors = fieldColors(),
    )
}

@Composable
private fun Caption(text: String, color: androidx.compose.ui.graphics.Color = Palette.label3) =
    Text(text, color = color, fontSize = AppleTypography.captionSize)

@Composable
private fun ColumnScope.PasteTab(text: String, onChange: (String) -> Unit) {
    InputField(text, onChange, "每行一个词，如：apple 苹果")
    Spacer(Modifier.height(Spacing.sm))
    // Keyed on text, the preview is reparsed only when the text changes, not on unrelated
    // recompositions.
    val preview = remember(text) { pasteTextPreview(text) }
    // Blank input shows no summary at all, so zero counts are never displayed.
    if (text.isNotBlank()) {
        Caption("可识别 ${preview.validCount} 行 · 无法解析 ${preview.failedCount} 行")
        // A weighted, vertically scrolling column keeps a long list of failed lines inside the
        // space left in the tab area.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            preview.failedLines.forEach { l ->
                Caption("第 ${l.lineNumber} 行：${l.snippet}" + if (l.reason.isNotBlank()) " · ${l.reason}" else "", Palette.destructive)
            }
        }
    }
}

@Composable
private fun ColumnScope.TableTab(
    text: String,
    onChange: (String) -> Unit,
    delimiter: String,
    onDelimiterChange: (String) -> Unit,
    hasHeader: Boolean,
    headerDetected: Boolean,
    onHasHeaderChange: (Boolean) -> Unit,
    mapping: TableColumnMapping,
    onMappingChange: (TableColumnMapping) -> Unit,
) {
    InputField(text, onChange, "从表格复制后粘贴，每行一个词：单词、释义、词性")
    Spacer(Modifier.height(Spacing.xs))
    // The preview depends on text, delimiter, header flag and column mapping, so a change to any
    // of the four reparses the table.
    val preview = remember(text, delimiter, hasHeader, mapping) { tablePreview(text, delimiter, hasHeader, mapping) }
    // Known delimiters get readable names; any other entry of TABLE_DELIMITERS is shown as its raw
    // string.
    val names = mapOf("\t" to "Tab", "," to "逗号", ";" to "分号", "|" to "竖线")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Caption("分隔符")
        Spacer(Modifier.width(Spacing.sm))
        ChoiceRow(TABLE_DELIMITERS, delimiter, { names[it] ?: it }, onDelimiterChange)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = hasHeader, onCheckedChange = onHasHeaderChange)
        Caption("首行是表头" + if (headerDetected) "（已自动识别）" else "")
    }
    // Column choices are 1-based on screen; header names are shown when the first row is a header.
    val cols: List<Int?> = (0 until preview.columnCount.coerceAtLeast(1)).toList()
    // Index 0 with a header row whose first cell is word is labelled "1 word"; without a header,
    // or past the header's length, it is just "1". Because the column count is raised to at least
    // 1, choice 1 is offered even before any text is pasted.
    val colLabel = { c: Int? -> if (c == null) "无" else "${c + 1}" + (preview.headers.getOrNull(c)?.let { " $it" } ?: "") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Caption("单词列"); Spacer(Modifier.width(Spacing.sm))
        // The word and meaning lists never contain null, so the ?: 0 fallback only satisfies the
        // non-null field type.
        ChoiceRow(cols, mapping.lemmaCol, colLabel) { onMappingChange(mapping.copy(lemmaCol = it ?: 0)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Caption("释义列"); Spacer(Modifier.width(Spacing.sm))
        ChoiceRow(cols, mapping.meaningCol, colLabel) { onMappingChange(mapping.copy(meaningCol = it ?: 0)) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Caption("词性列"); Spacer(Modifier.width(Spacing.sm))
        // Appending null adds a trailing 无 choice that clears the part-of-speech column, after
        // which every preview row has an empty pos.
        ChoiceRow(cols + null, mapping.posCol, colLabel) { onMappingChange(mapping.copy(posCol = it)) }
    }
    Spacer(Modifier.height(Spacing.xs))
    // Valid rows show word, part of speech and meaning, invalid rows only the reason, and both are
    // numbered by source line.
    if (text.isNotBlank()) {
        Caption("共 ${preview.totalDataRows} 行 · 有效 ${preview.validCount} · 无效 ${preview.invalidCount}")
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            preview.previewRows.forEach { r ->
                if (r.isValid) Caption("${r.lineNumber}. ${r.lemma}  ${r.pos}  ${r.meaning}", Palette.label2)
                else Caption("${r.lineNumber}. ${r.invalidReason}", Palette.destructive)
            }
        }
    }
}
