/*
 * Renders the word list as a lazy column clipped to a rounded group background, with one InsetRow
 * per word. Tapping a row launches a coroutine that fetches that word's detail into the shared
 * detail state. On failure it writes a message into error instead, and other composables react to
 * both states.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.WordDetailDto
import com.miletor.app.data.remote.WordDto
import com.miletor.app.ui.components.InsetRow
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing
import kotlinx.coroutines.launch

/** 单词列表主体：圆角分组背景，除最后一条外每行显示分隔线，点击打开详情。 */
@Composable
internal fun WordsListContent(
    listState: LazyListState,
    scope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    items: MutableState<List<WordDto>>,
    detail: MutableState<WordDetailDto?>,
    error: MutableState<String?>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize()
            .clip(RoundedCornerShape(Radius.group))
            .background(Palette.surface1),
        state = listState,
    ) {
        // Rows are keyed by id, so ids must be unique because LazyColumn rejects duplicate keys.
        // Every index except the last gets a divider; with 3 items, only indices 0 and 1 show one.
        itemsIndexed(items.value, key = { _, w -> w.id }) { idx, w ->
            InsetRow(divider = idx < items.value.size - 1, onClick = {
                scope.launch {
                    // Clears any earlier message before the request, so a stale error doesn't stay
                    // visible after a successful open.
                    error.value = null
                    runCatching { container.words.detail(w.id) }
                        .onSuccess { detail.value = it }
                        .onFailure { error.value = it.displayError("打开失败") }
                }
            }) {

                // Stacks the lemma above its Chinese meaning, with a small spacer between them.
                Column {
                    Text(w.lemma, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        w.meaningZh,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
