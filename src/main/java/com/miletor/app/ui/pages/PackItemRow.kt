/*
 * Renders one row of the selected pack's item list. It takes the item at the given index from
 * items and puts a PackItemDetailContent, built from the shared scope, container, pack and state
 * holders, inside an InsetRow.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto
import com.miletor.app.ui.components.InsetRow

internal class PackItemRow(
    private val items: List<WordPackItemDto>,
    private val packItems: MutableState<List<WordPackItemDto>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: AppContainer,
    private val pack: WordPackDto,
    private val itemsLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The divider test uses packItems.value.size, not items.size. With 3 items, rows 0 and 1
        // get a divider and row 2 does not.
        InsetRow(
            divider = index < packItems.value.size - 1,
            content = PackItemDetailContent(scope, container, pack, item, itemsLoading, error, packItems),
        )
    }
}
