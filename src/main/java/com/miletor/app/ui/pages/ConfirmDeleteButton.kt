/*
 * Builds the delete-confirmation button as a composable lambda. On click it launches a coroutine
 * that removes the word by id, stores any failure message in the shared error state, clears the
 * pending confirmation, and then reloads the list using the current initial and query.
 */
package com.miletor.app.ui.pages

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.WordDto
import kotlinx.coroutines.launch

/** 确认删除：无论成功与否都关闭确认框并重新加载列表。 */
@Composable
internal fun confirmDeleteButton(
    scope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    dto: com.miletor.app.data.remote.WordDetailDto,
    error: MutableState<String?>,
    confirmDelete: MutableState<com.miletor.app.data.remote.WordDetailDto?>,
    loading: MutableState<Boolean>,
    initial: MutableState<String>,
    query: MutableState<String>,
    items: MutableState<List<WordDto>>,
    counts: MutableState<Map<String, Int>>,
) = @Composable {
    TextButton(onClick = {
        scope.launch {
            runCatching { container.words.remove(dto.id) }
                .onFailure { error.value = it.displayError("删除失败") }
            confirmDelete.value = null
            // Runs after the removal attempt even when it failed, so the list is refreshed either
            // way.
            load(scope, loading, error, container, initial, query,
                items, counts)
        }
    }) { Text("删除") }
}
