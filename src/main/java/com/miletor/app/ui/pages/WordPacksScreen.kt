/*
 * A Compose screen for word packs: it shows a list of packs, one pack's items, a create-pack
 * dialog and a bottom sheet for adding items in bulk from a word library, from pasted text or from
 * a table. WordPacksScreen owns all state as remembered MutableState holders. Top-level helpers
 * such as refreshPacks, loadItems and createPackAndRefresh take those holders, launch work on the
 * screen's coroutine scope and write results back, so the UI recomposes. Picking a pack sets
 * selectedPack and loads its items. While the sheet is open, LaunchedEffects keyed on the filters,
 * the page and a reload nonce fetch library candidates again whenever any of them changes.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.miletor.app.data.AppContainer
import com.miletor.app.data.WordPackCandidateFilters
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.AddItemsResult
import com.miletor.app.data.remote.WordPackCandidate
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto
import com.miletor.app.ui.components.AppleTopBar
import com.miletor.app.ui.components.CANDIDATE_PAGE_SIZE
import com.miletor.app.ui.components.InsetDivider
import com.miletor.app.ui.components.PrimaryButton
import com.miletor.app.ui.components.TableColumnMapping
import com.miletor.app.ui.components.WordPackAddSheet
import com.miletor.app.ui.components.WordPackAddTab
import com.miletor.app.ui.components.autoDetectTable
import com.miletor.app.ui.components.detectTableHeader
import com.miletor.app.ui.components.inferTableColumnMapping
import com.miletor.app.ui.components.selectAllCandidatesOnPage
import com.miletor.app.ui.components.splitTableRows
import com.miletor.app.ui.components.toggleCandidateSelection
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 词块管理：词块列表 + 词块详情 + 新建词块 + 「批量加词」底部抽屉（词库挑选 + 粘贴文本 + 表格导入）。
 */
@Composable
fun WordPacksScreen(container: AppContainer) {
    // The scope belongs to this composition, so coroutines launched from click handlers and from
    // the helpers below are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Each state has a holder plus a delegated var. The var is read and written inside this
    // composable, while the holder is passed to top-level helpers so they can write results back
    // from coroutines.
    val packsState = remember { mutableStateOf<List<WordPackDto>>(emptyList()) }
    var packs by packsState
    val selectedPackState = remember { mutableStateOf<WordPackDto?>(null) }
    var selectedPack by selectedPackState
    val itemsState = remember { mutableStateOf<List<WordPackItemDto>>(emptyList()) }
    var items by itemsState
    // loading covers only the pack list and itemsLoading covers only one pack's items, so the list
    // and detail views each show their own loading box.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val itemsLoadingState = remember { mutableStateOf(false) }
    var itemsLoading by itemsLoadingState
    // One error string is shared by pack loading, item loading and pack creation, and each loader
    // clears it before it starts.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState

    // 创建 dialog。
    val showCreateDialogState = remember { mutableStateOf(false) }
    var showCreateDialog by showCreateDialogState
    val newPackNameState = remember { mutableStateOf("") }
    var newPackName by newPackNameState

    // 批量加词抽屉。
    var showAddItemsSheet by remember { mutableStateOf(false) }
    // The active tab is kept as a holder because the submit helper receives it and must read which
    // source the user is adding from.
    val addTabState = remember { mutableStateOf(WordPackAddTab.FROM_LIBRARY) }
    var addTab by addTabState
    var candidateQuery by remember { mutableStateOf("") }
    // The candidate fetch effect is keyed on this debounced copy, not on candidateQuery, which
    // changes on every keystroke.
    var debouncedCandidateQuery by remember { mutableStateOf("") }
    // "all" is the initial-letter filter used when the sheet opens, and resetAddSheetState
    // restores it.
    var candidateInitial by remember { mutableStateOf("all") }
    // Zero-based page index. The fetch offset is page times CANDIDATE_PAGE_SIZE, so page 2 with a
    // size of 50 requests offset 100.
    var candidatePage by remember { mutableStateOf(0) }
    // Per-letter counts shown in the sheet. They can be replaced from three places: the word
    // service, the teacher library, and each candidate response.
    var candidateInitialCounts by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    var candidates by remember { mutableStateOf<List<WordPackCandidate>>(emptyList()) }
    // candidatesTotal and candidatesFiltered are copied from each candidate response without being
    // changed.
    var candidatesTotal by remember { mutableStateOf(0) }
    var candidatesFiltered by remember { mutableStateOf(0) }
    var candidatesLoading by remember { mutableStateOf(false) }
    var candidatesError by remember { mutableStateOf<String?>(null) }
    // The fetch effect never clears the selection, so chosen ids stay selected across page and
    // filter changes. Only the clear callback and resetAddSheetState empty it.
    val selectedCandidateIdsState = remember { mutableStateOf(setOf<Long>()) }
    var selectedCandidateIds by selectedCandidateIdsState
    val pasteTextState = remember { mutableStateOf("") }
    var pasteText by pasteTextState

    // 表格导入。
    val tableTextState = remember { mutableStateOf("") }
    var tableText by tableTextState
    // Tab is the default delimiter, and auto-detection replaces it once table text is pasted.
    val tableDelimiterState = remember { mutableStateOf("\t") }
    var tableDelimiter by tableDelimiterState
    val tableHasHeaderState = remember { mutableStateOf(false) }
    var tableHasHeader by tableHasHeaderState
    // Holds whether detection found a header row. It is kept apart from tableHasHeader because the
    // user's checkbox can change tableHasHeader without changing this.
    val tableHeaderAutoDetectedState = remember { mutableStateOf(false) }
    var tableHeaderAutoDetected by tableHeaderAutoDetectedState
    val tableMappingState = remember { mutableStateOf(TableColumnMapping()) }
    var tableMapping by tableMappingState
    // The submit callback checks this flag and does nothing while it is true, so a second tap
    // cannot start another submission.
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    val tableErrorState = remember { mutableStateOf<String?>(null) }
    var tableError by tableErrorState
    val addResultState = remember { mutableStateOf<AddItemsResult?>(null) }
    var addResult by addResultState

    // 候选刷新 token。
    val candidatesReloadNonceState = remember { mutableStateOf(0) }
    var candidatesReloadNonce by candidatesReloadNonceState

    // ---- 刷新 ----
    fun refreshPacks() = refreshPacks(scope, container, loadingState, errorState, packsState)

    // The Unit key makes this run once, on first composition.
    LaunchedEffect(Unit) { refreshPacks() }

    // 候选 query debounce（防抖）。
    LaunchedEffect(candidateQuery) {
        if (candidateQuery.isEmpty()) {
            debouncedCandidateQuery = ""
        } else {
            delay(300)
            debouncedCandidateQuery = candidateQuery
        }
    }

    // 打开抽屉时加载首字母计数（失败则忽略）。
    LaunchedEffect(showAddItemsSheet, selectedPack?.id) {
        if (!showAddItemsSheet || selectedPack == null) return@LaunchedEffect
        try {
            val counts = container.words.initialCounts()
            if (counts.isNotEmpty()) candidateInitialCounts = counts
        } catch (_: Throwable) { /* 忽略 */ }
        try {
            val teacherCounts = container.teacher.wordLibraryInitialCounts()
            if (teacherCounts.isNotEmpty()) candidateInitialCounts = teacherCounts
        } catch (_: Throwable) { /* 忽略 */ }
    }

    // 自动加载候选（query / initial / page / 刷新 token 变化）。
    LaunchedEffect(showAddItemsSheet, selectedPack?.id, debouncedCandidateQuery, candidateInitial, candidatePage, candidatesReloadNonce) {
        val pack = selectedPack ?: return@LaunchedEffect
        if (!showAddItemsSheet) return@LaunchedEffect
        // Both values are set before the request, so a retry hides the old error while it loads.
        candidatesLoading = true; candidatesError = null
        try {
            val data = container.teacher.wordPackCandidates(
                pack.id,
                WordPackCandidateFilters(
                    q = debouncedCandidateQuery,
                    initial = candidateInitial,
                    limit = CANDIDATE_PAGE_SIZE,
                    offset = candidatePage * CANDIDATE_PAGE_SIZE,
                )
            )
            candidates = data.items
            candidatesTotal = data.total
            candidatesFiltered = data.filtered
            // countsByInitial is optional, and an empty map is skipped so the letter counts never
            // go blank.
            data.countsByInitial?.let {
                if (it.isNotEmpty()) candidateInitialCounts = it
            }
        } catch (e: CancellationException) {
            // A restarted fetch owns the loading flag and the error now.
            throw e
        } catch (e: Throwable) {
            candidatesError = e.displayError("加载词库候选失败")
        }
        // This reset is not in a finally block. On cancellation the rethrow skips it, so the true
        // value set by the fetch that replaced this one is not overwritten.
        candidatesLoading = false
    }

    // Puts every sheet field back to its starting value. The open click calls this just before
    // showing the sheet, so each opening starts empty. candidateInitialCounts is not reset,
    // because the open effect reloads it.
    fun resetAddSheetState() {
        addTab = WordPackAddTab.FROM_LIBRARY
        candidateQuery = ""
        // The debounced copy is cleared directly, so the first fetch after opening uses an empty
        // query instead of the previous session's query.
        debouncedCandidateQuery = ""
        candidateInitial = "all"
        candidatePage = 0
        candidates = emptyList()
        candidatesTotal = 0
        candidatesFiltered = 0
        candidatesError = null
        selectedCandidateIds = emptySet()
        pasteText = ""
        tableText = ""
        tableDelimiter = "\t"
        tableHasHeader = false
        tableHeaderAutoDetected = false
        tableMapping = TableColumnMapping()
        submitting = false
        tableError = null
        addResult = null
    }

    // ---- UI ----
    Column(modifier = Modifier.fillMaxSize().background(Palette.canvas)) {
        // 顶栏。
        AppleTopBar(
            if (selectedPack == null) "词块管理" else (selectedPack?.name ?: "词块详情"),
            true,
            onBack = if (selectedPack != null) ({ selectedPack = null; items = emptyList(); refreshPacks() }) else null,
        )

        // 提示条。
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.screenInset, vertical = Spacing.xs)
                .clip(RoundedCornerShape(Radius.group))
                .background(Palette.caution.copy(alpha = 0.12f))
                .padding(horizontal = Spacing.base, vertical = Spacing.sm),
        ) {
            androidx.compose.material3.Text(
                "💡 班级与课堂对战请在桌面端操作",
                color = Palette.caution,
                fontSize = AppleTypography.footnoteSize,
                fontWeight = AppFontWeight.medium,
            )
        }

        // Small gap between the notice strip and the error bar or the content below it.
        Spacer(Modifier.height(Spacing.xs))

        error?.let {
            Box(modifier = Modifier.padding(horizontal = Spacing.screenInset)) {
                com.miletor.app.ui.components.ErrorBar(it)
            }
            Spacer(Modifier.height(Spacing.sm))
        }

        // A null selectedPack shows the pack list, and a non-null one shows that pack's detail
        // view.
        if (selectedPack == null) {
            // ---- 词块列表 ----
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.screenInset, vertical = Spacing.xs)) {
                // The name is cleared before the dialog opens, so it never shows the last typed
                // name.
                PrimaryButton(
                    text = "+ 新建词块",
                    onClick = { newPackName = ""; showCreateDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(Modifier.height(Spacing.sm))
            // Loading is checked first, so an empty list during a reload shows the loading box
            // instead of the empty state.
            if (loading) {
                Box(modifier = Modifier.fillMaxSize()) { com.miletor.app.ui.components.LoadingBox("加载词块列表…") }
            } else if (packs.isEmpty()) {
                com.miletor.app.ui.components.EmptyState("暂无词块", "点击上方「+ 新建词块」创建")
            } else {
                // 词块列表：点击进入详情并加载词目。
                Box(modifier = Modifier.fillMaxSize().padding(horizontal = Spacing.screenInset)) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(Radius.group))
                            .background(Palette.surface1),
                    ) {
                        // Rows are keyed by pack id, so each row's item state stays with the same
                        // pack when a refresh reorders or replaces the list.
                        itemsIndexed(packs, key = { _, it -> it.id }) { index, pack ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Palette.surface1)
                                    // The detail view opens at once, and itemsLoading set by
                                    // loadItems shows the loading box until its items arrive.
                                    .clickable(onClick = selectPackAction(pack, selectedPackState, scope, container, itemsLoadingState, errorState, itemsState))
                                    .padding(horizontal = Spacing.base, vertical = Spacing.md),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        androidx.compose.material3.Text(
                                            pack.name,
                                            color = Palette.label,
                                            fontSize = AppleTypography.bodySize,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        androidx.compose.material3.Text(
                                            "${pack.itemCount} 条",
                                            color = Palette.label3,
                                            fontSize = AppleTypography.footnoteSize,
                                        )
                                    }
                                    androidx.compose.material3.Text(
                                        "›",
                                        color = Palette.label3,
                                        fontSize = AppleTypography.title3Size,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                            // Dividers go only between rows, never after the last row.
                            if (index < packs.size - 1) {
                                InsetDivider()
                            }
                        }
                    }
                }
            }
        } else {
            // ---- 词块详情 ----
            val pack = selectedPack!!
            // The detail header shows the item count on the left and two actions on the right.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.screenInset, vertical = Spacing.xs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count comes from the loaded items list, not from pack.itemCount. The tnum
                // feature gives tabular digits so the width stays steady as the number changes.
                androidx.compose.material3.Text(
                    "共 ${items.size} 条词目",
                    fontSize = AppleTypography.subheadSize, color = Palette.label3,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minHeight = Spacing.rowHeight)
                            .clip(RoundedCornerShape(Radius.sm))
                            .clickable {
                                // The handler passes pack, a non-null copy of selectedPack,
                                // together with the holders that deletePack is given.
                                scope.launch { deletePack(container, pack, context, selectedPackState, scope, loadingState, errorState, packsState) }
                            }
                            .padding(horizontal = Spacing.sm),
                        contentAlignment = Alignment.Center,
                    ) {
                        androidx.compose.material3.Text(
                            "归档/删除",
                            color = Palette.destructive,
                            fontSize = AppleTypography.subheadSize,
                        )
                    }
                    // This click resets the sheet fields and opens the sheet in one step, so the
                    // fetch effects keyed on showAddItemsSheet start with the reset values.
                    Box(
                        modifier = Modifier
                            .defaultMinSize(minHeight = Spacing.rowHeight)
                            .clip(RoundedCornerShape(Radius.sm))
                            .clickable { resetAddSheetState(); showAddItemsSheet = true }
                            .padding(horizontal = Spacing.sm),
                        contentAlignment = Alignment.Center,
                    ) {
                        androidx.compose.material3.Text(
                            "+ 批量加词",
                            color = Palette.action,
                            fontSize = AppleTypography.subheadSize,
                            fontWeight = AppFontWeight.semiBold,
                        )
                    }
                }
            }
            Spacer(Modifier.height(Spacing.sm))
            // As in the list view, the loading check comes before the empty check.
            if (itemsLoading) {
                Box(modifier = Modifier.fillMaxSize()) { com.miletor.app.ui.components.LoadingBox("加载词目中…") }
            } else if (items.isEmpty()) {
                com.miletor.app.ui.components.EmptyState(
                    "暂无单词",
                    "点击右上角「+ 批量加词」添加，可从词库挑选、粘贴文本或导入表格",
                )
            } else {
                Box(modifier = Modifier.fillMaxSize().padding(horizontal = Spacing.screenInset)) {
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(Radius.group))
                            .background(Palette.surface1),
                    ) {
                        // Rows are keyed by item id. Each row after the first is separated by an
                        // inset divider.
                        itemsIndexed(items, key = { _, it -> it.id }) { idx, item ->
                            WordPackItemRow(item)
                            if (idx < items.size - 1) {
                                InsetDivider()
                            }
                        }
                    }
                }
            }
        }
    }

    // ---- 创建词块 dialog ----
    if (showCreateDialog) {
        // CreatePackButtonContent returns a composable lambda, and it is invoked right away inside
        // the confirmButton slot.
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { androidx.compose.material3.Text("新建词块") },
            text = {
                androidx.compose.material3.OutlinedTextField(
                    value = newPackName,
                    onValueChange = { newPackName = it },
                    label = { androidx.compose.material3.Text("词块名称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    colors = com.miletor.app.ui.components.fieldColors(),
                )
            },
            confirmButton = { CreatePackButtonContent(scope, container, newPackNameState, showCreateDialogState, loadingState, errorState, packsState)() },
            dismissButton = { TextButton(onClick = { showCreateDialog = false }) { androidx.compose.material3.Text("取消") } },
            containerColor = Palette.surface3,
        )
    }

    // ---- 批量加词底部抽屉 ----
    if (showAddItemsSheet && selectedPack != null) {
        // selectedPack is a delegated var, so Kotlin cannot smart-cast it. The enclosing check on
        // it is what the non-null assertion relies on here.
        val pack = selectedPack!!
        // Arguments are passed by position, so they must follow WordPackAddSheet's parameter
        // order. A swap between two parameters of the same type would still compile. A tab change
        // clears tableError and addResult. Query and letter changes reset the page, and the page
        // callback clamps negative pages to 0.
        WordPackAddSheet(
            pack.name,
            addTab,
            { addTab = it; tableError = null; addResult = null },
            candidateQuery,
            { candidateQuery = it; candidatePage = 0 },
            candidateInitial,
            { candidateInitial = it; candidatePage = 0 },
            candidateInitialCounts,
            candidates,
            candidatesTotal,
            candidatesFiltered,
            candidatePage,
            candidatesLoading,
            candidatesError,
            { candidatesReloadNonce++ },
            { candidatePage = it.coerceAtLeast(0) },
            selectedCandidateIds,
            { c ->
                selectedCandidateIds = toggleCandidateSelection(selectedCandidateIds, c)
                // Changing the selection clears any earlier submit error.
                tableError = null
            },
            {
                // Adds the candidates currently on this page to the existing selection, so ids
                // picked on other pages are kept.
                selectedCandidateIds = selectAllCandidatesOnPage(selectedCandidateIds, candidates)
                tableError = null
            },
            { selectedCandidateIds = emptySet() },
            pasteText,
            { pasteText = it; tableError = null },
            tableText,
            { text ->
                tableText = text
                tableError = null
                // Blank text resets the header flags and the mapping but keeps the current
                // delimiter.
                if (text.isNotBlank()) {
                    // 粘贴后自动识别分隔符、表头与列映射。
                    val detect = autoDetectTable(text)
                    // Detection sets the delimiter, both header flags and the column mapping
                    // together from the pasted text.
                    tableDelimiter = detect.delimiter
                    tableHasHeader = detect.hasHeader
                    tableHeaderAutoDetected = detect.hasHeader
                    tableMapping = detect.mapping
                } else {
                    tableHasHeader = false
                    tableHeaderAutoDetected = false
                    tableMapping = TableColumnMapping()
                }
            },
            tableDelimiter,
            { delim ->
                tableDelimiter = delim
                tableError = null
                if (tableText.isNotBlank()) {
                    // A new delimiter means a new split. Row cell counts of 2, 3 and 1 give
                    // columnCount 3, and no rows at all give 1. coerceAtLeast(1) keeps at least
                    // one column even if every row has no cells.
                    val rows = splitTableRows(tableText, delim)
                    val columnCount = rows.maxOfOrNull { it.cells.size }?.coerceAtLeast(1) ?: 1
                    val firstCells = rows.firstOrNull()?.cells ?: emptyList()
                    // Header detection runs again because the first row's cells change when the
                    // delimiter changes.
                    val detected = detectTableHeader(firstCells)
                    tableHeaderAutoDetected = detected
                    tableHasHeader = detected
                    // When no header is detected, null is passed so the mapping is inferred from
                    // the column count alone.
                    tableMapping = inferTableColumnMapping(if (detected) firstCells else null, columnCount)
                }
            },
            tableHasHeader,
            tableHeaderAutoDetected,
            { checked ->
                tableHasHeader = checked
                tableError = null
                // Toggling the header checkbox rebuilds the mapping with the current delimiter but
                // does not re-run header detection and leaves tableHeaderAutoDetected unchanged.
                if (tableText.isNotBlank()) {
                    // Rows are split with the current delimiter and the column count is found the
                    // same way as in the delimiter callback.
                    val rows = splitTableRows(tableText, tableDelimiter)
                    val columnCount = rows.maxOfOrNull { it.cells.size }?.coerceAtLeast(1) ?: 1
                    val firstCells = rows.firstOrNull()?.cells ?: emptyList()
                    // When the box is checked, the first row's cells are used as header names for
                    // the mapping. When it is unchecked, only the column count is used.
                    tableMapping = inferTableColumnMapping(if (checked) firstCells else null, columnCount)
                }
            },
            tableMapping,
            { tableMapping = it; tableError = null },
            submitting,
            tableError,
            addResult,
            {
                // Ignored while a submission runs. The submitting flag is read when the tap
                // happens.
                if (!submitting) {
                    scope.launch {
                        // Every relevant holder is passed, along with pack as it was captured in
                        // this composition, so the helper can read the inputs and write the
                        // result, the errors and the reload nonce.
                        addPackItemsSubmit(
                            submittingState, tableErrorState, container, pack, addTabState, selectedCandidateIdsState,
                            pasteTextState, tableTextState, tableDelimiterState, tableHasHeaderState, tableMappingState,
                            context, addResultState, scope, itemsLoadingState, errorState, itemsState, selectedPackState,
                            candidatesReloadNonceState, tableHeaderAutoDetectedState,
                        )
                    }
                }
            },
            { showAddItemsSheet = false; tableError = null },
        )
    }
}

/**
 * Part-of-speech and meaning lines are shown only when non-blank. The word line is always shown.
 */
@Composable
private fun WordPackItemRow(item: WordPackItemDto) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Palette.surface1)
            .padding(horizontal = Spacing.base, vertical = Spacing.md),
    ) {
        androidx.compose.material3.Text(
            item.lemma,
            color = Palette.label,
            fontSize = AppleTypography.bodySize,
            fontWeight = FontWeight.SemiBold,
        )
        // pos is a list joined with spaces, so ["n", "v"] shows as "n v". The line is omitted when
        // the list is empty.
        if (item.pos.isNotEmpty()) {
            androidx.compose.material3.Text(
                item.pos.joinToString(" "),
                color = Palette.label3,
                fontSize = AppleTypography.footnoteSize,
            )
        }
        // Blank meanings are skipped, so a word with no meaning shows only its lemma and its parts
        // of speech.
        if (item.meaning.isNotBlank()) {
            androidx.compose.material3.Text(
                item.meaning,
                color = Palette.action,
                fontSize = AppleTypography.footnoteSize,
            )
        }
    }
}

/** Loads the pack list; clears any earlier error before loading. */
internal fun refreshPacks(
    scope: CoroutineScope,
    container: AppContainer,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    packs: MutableState<List<WordPackDto>>,
) {
    // Launches on the caller's scope and returns at once. The result reaches the UI only through
    // the holders.
    scope.launch {
        loading.value = true; error.value = null
        try {
            // Replaces the whole list with the server's list.
            packs.value = container.teacher.listWordPacks()
        } catch (e: Throwable) {
            // Caught failures leave the old list in place and show the message. The finally block
            // clears loading in every case.
            error.value = e.displayError("加载词块失败")
        } finally { loading.value = false }
    }
}

/** Loads one pack's items; clears any earlier error before loading. */
internal fun loadItems(
    scope: CoroutineScope,
    container: AppContainer,
    itemsLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    packItems: MutableState<List<WordPackItemDto>>,
    packId: Long,
) {
    // Same pattern as refreshPacks, but it uses the item-specific loading flag and writes the
    // items list.
    scope.launch {
        itemsLoading.value = true; error.value = null
        try {
            packItems.value = container.teacher.listWordPackItems(packId)
        } catch (e: Throwable) {
            error.value = e.displayError("加载词块内容失败")
        } finally { itemsLoading.value = false }
    }
}

/** Creates the pack; the dialog closes only after creation succeeds, else the error shows behind it. */
internal suspend fun createPackAndRefresh(
    container: AppContainer,
    name: String,
    showCreateDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    packs: MutableState<List<WordPackDto>>,
) {
    try {
        // Suspends until the pack is created. If this call throws, the dialog stays open and keeps
        // the typed name.
        container.teacher.createWordPack(name)
        showCreateDialog.value = false
        // refreshPacks launches its own coroutine, so this function returns without waiting for
        // the list to reload.
        refreshPacks(scope, container, loading, error, packs)
    } catch (e: Throwable) {
        // The message goes to the shared error bar. The dialog stays open, so the user can edit
        // the name and try again.
        error.value = e.displayError("创建失败")
    }
}
