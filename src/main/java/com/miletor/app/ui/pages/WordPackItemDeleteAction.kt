/*
 * Deletes one word-pack item in a coroutine, then calls loadItems with the shared states, putting
 * any failure message into error.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto
import kotlinx.coroutines.launch

/**
 * Implementing () -> Unit lets an instance serve directly as a no-argument callback.
 */
internal class WordPackItemDeleteAction(
        private val scope: kotlinx.coroutines.CoroutineScope,
        private val container: AppContainer,
        private val pack: WordPackDto,
        private val item: WordPackItemDto,
        private val itemsLoading: MutableState<Boolean>,
        private val error: MutableState<String?>,
        private val packItems: MutableState<List<WordPackItemDto>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            runCatching {
                container.teacher.deleteWordPackItem(pack.id, item.id)
                // Runs only if the delete did not throw; an exception from either call reaches
                // onFailure below.
                loadItems(scope, container, itemsLoading, error, packItems, pack.id)
            }
                    .onFailure { error.value = it.displayError("删除失败") }
        }
    }
}
