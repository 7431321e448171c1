/*
 * Shows the user's word list with a debounced search box and initial-letter chips, reloading from
 * container.words.list whenever either filter changes. All screen state lives in remembered
 * MutableState holders that are passed whole to WordsListContent, openDeleteButton and
 * confirmDeleteButton so those composables can write back into it. A non-null selected value opens
 * the detail dialog, and a non-null confirmDeleteWord value opens the delete confirmation. The top
 * bar reacts to an estimated list scroll offset.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.WordDetailDto
import com.miletor.app.data.remote.WordDto
import com.miletor.app.ui.components.AppleTopBar
import com.miletor.app.ui.components.EmptyState
import com.miletor.app.ui.components.ErrorBar
import com.miletor.app.ui.components.InitialChips
import com.miletor.app.ui.components.KeyValueRow
import com.miletor.app.ui.components.LoadingBox
import com.miletor.app.ui.components.PosBadge
import com.miletor.app.ui.components.StaggeredEntrance
import com.miletor.app.ui.components.fieldColors
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Spacing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Each remember block keeps its state across recompositions but drops it when the screen leaves
 * composition, so returning to the screen reloads from scratch.
 */
@Composable
fun WordsScreen(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val words = remember { mutableStateOf<List<WordDto>>(emptyList()) }
    val counts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val initial = remember { mutableStateOf("all") }
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<WordDetailDto?>(null) }
    val confirmDeleteWord = remember { mutableStateOf<WordDetailDto?>(null) }
    // listOffset below treats every item as 200 units tall: first visible item 3 scrolled by 50
    // gives 3 * 200 + 50 = 650. It is recomputed on every recomposition.
    val listState = rememberLazyListState()
    // Approximate scroll position used by the top bar.
    val listOffset = listState.firstVisibleItemIndex * 200 + listState.firstVisibleItemScrollOffset

    // Each call starts a new coroutine in the screen scope and reads initial and query when it
    // runs, so it always uses the current filters.
    fun load() = load(scope, loading, error, container, initial, query, words, counts)

    // Runs on first composition and again each time a chip changes initial, loading at once
    // without the search delay.
    LaunchedEffect(initial.value) { load() }
    // Debounce search input.
    LaunchedEffect(query.value) {
        // Each keystroke changes query and restarts this effect, cancelling the pending delay, so
        // load runs only after 300 ms without typing. On first composition this also runs, giving
        // a second load after the one above.
        delay(300)
        load()
    }

    Column(modifier = Modifier.fillMaxSize().background(Palette.canvas)) {
        // The second argument is passed positionally as true.
        AppleTopBar("词库", true, scrollOffset = listOffset)

        Box(modifier = Modifier.padding(horizontal = Spacing.screenInset)) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text("搜索或 a:apple（频率/介词）") },
                singleLine = true,
                colors = fieldColors(),
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            )
        }
        Spacer(Modifier.height(Spacing.sm))
        Box(modifier = Modifier.padding(horizontal = Spacing.screenInset)) {
            // Selecting a chip only writes initial. The effect keyed on initial does the reload.
            InitialChips(counts = counts.value, selected = initial.value, onSelect = { initial.value = it })
        }
        Spacer(Modifier.height(Spacing.sm))

        // Rendered above every content branch, so an error can appear together with the spinner,
        // the empty state or the list.
        error.value?.let {
            Box(modifier = Modifier.padding(horizontal = Spacing.screenInset)) {
                // Retry reuses the current initial and query.
                ErrorBar(it, onRetry = { load() })
            }
            Spacer(Modifier.height(Spacing.xs))
        }

        // The spinner replaces content only while there is nothing to show yet. Reloads with words
        // already present keep the old list on screen until the new result arrives.
        if (loading.value && words.value.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize()) {
                LoadingBox()
            }
        } else if (words.value.isEmpty()) {
            EmptyState(
                "没有匹配的词",
                "换个首字母或清空搜索条件",
                "清除筛选",
            ) {
                // Resetting initial triggers an immediate load and resetting query a debounced
                // one. A value that is already at its default causes no reload.
                initial.value = "all"
                query.value = ""
            }
        } else {
            StaggeredEntrance(
                index = 0,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = Spacing.screenInset),
            ) {
                // The MutableState holders themselves are passed, not their values, so the list
                // can write selected, words and error directly.
                WordsListContent(
                    listState = listState,
                    scope = scope,
                    container = container,
                    items = words,
                    detail = selected,
                    error = error,
                )
            }
        }
    }

    // Detail dialog
    selected.value?.let { d ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                TextButton(onClick = { selected.value = null }) { Text("关闭") }
            },
            dismissButton = {
                openDeleteButton(d = d, confirmDelete = confirmDeleteWord, detail = selected)()
            },
            title = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(d.lemma, color = Palette.label, fontSize = AppleTypography.title2Size, fontWeight = AppFontWeight.bold)
                    Spacer(Modifier.width(Spacing.sm))
                    // Without a phonetic only the lemma and spacer appear in the title.
                    d.phonetic?.let { Text(it, color = Palette.label2, fontSize = AppleTypography.footnoteSize) }
                }
            },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.Top) {
                        // One badge per part-of-speech entry, in the order given.
                        d.pos.forEach { PosBadge(it) }
                    }
                    Spacer(Modifier.height(Spacing.sm))
                    Text(d.meaningZh, color = Palette.label, fontSize = AppleTypography.subheadSize)
                    Spacer(Modifier.height(Spacing.sm))
                    // The entries are destructured into key and value pairs below. An empty result
                    // still shows a single 词形 row with a dash, so the row never disappears.
                    val forms = d.forms.entries()
                    if (forms.isEmpty()) KeyValueRow("词形", "—")
                    else forms.forEach { (k, v) -> KeyValueRow(k, v) }
                    // Any formsSource other than the three listed strings, null included, is
                    // labelled as the rule engine.
                    val sourceLabel = when (d.formsSource) {
                        "irregular" -> "词典（不规则）"
                        "manual" -> "手动编辑"
                        "llm" -> "AI 补全"
                        else -> "规则引擎"
                    }
                    KeyValueRow("来源", sourceLabel)
                    // A missing nextDue is shown as a dash after the stage.
                    KeyValueRow("阶段", "${d.stage} · 下次 ${d.nextDue ?: "—"}")
                    KeyValueRow("录入", d.intakeDate)
                    if (d.reviewHistory.isNotEmpty()) {
                        Spacer(Modifier.height(Spacing.sm))
                        Text("最近复习", color = Palette.label2, fontSize = AppleTypography.captionSize)
                        // Only the first five history entries are shown, in the order received.
                        d.reviewHistory.take(5).forEach { h ->
                            val qt = if (h.quizType == "word2meaning") "英→中" else "中→英"
                            // Any quizType other than "word2meaning" is labelled 中→英.
                            Text(
                                "${h.date} · $qt · ${h.grade}",
                                color = Palette.label3,
                                fontSize = AppleTypography.captionSize,
                            )
                        }
                    }
                }
            },
            containerColor = Palette.surface3,
        )
    }

    // Confirm delete dialog
    confirmDeleteWord.value?.let { w ->
        AlertDialog(
            onDismissRequest = { confirmDeleteWord.value = null },
            confirmButton = { confirmDeleteButton(scope = scope, container = container, dto = w, error = error, confirmDelete = confirmDeleteWord, loading = loading, initial = initial, query = query, items = words, counts = counts)() },
            dismissButton = {
                TextButton(onClick = { confirmDeleteWord.value = null }) { Text("取消") }
            },
            title = { Text("删除 “${w.lemma}”？", color = Palette.label) },
            text = { Text("只删词本身（可重新拖入补回）。请回桌面端删除该词笔记。", color = Palette.label2, fontSize = AppleTypography.subheadSize) },
            containerColor = Palette.surface3,
        )
    }
}

/** Reloads the word list and initial counts with the current filters; also used after a delete. */
internal fun load(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    container: AppContainer,
    initial: MutableState<String>,
    query: MutableState<String>,
    words: MutableState<List<WordDto>>,
    counts: MutableState<Map<String, Int>>,
) {
    scope.launch {
        loading.value = true
        error.value = null
        // On failure words and counts keep their previous values, so a list already on screen
        // stays visible under the error bar.
        runCatching { container.words.list(initial.value, query.value, pageSize = 100) }
            .onSuccess {
                words.value = it.items
                counts.value = it.countsByInitial
            }
            .onFailure { error.value = it.displayError("加载失败") }
        // Cleared after both success and failure, so the loading box never stays up after an
        // error.
        loading.value = false
    }
}
