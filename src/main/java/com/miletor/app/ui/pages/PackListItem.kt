/*
 * Renders one word-pack row showing its name and "<itemCount> 条". A divider follows every row
 * except the last. Clicking runs the action from selectPackAction, which receives the shared
 * selection, loading, error and pack-item states.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miletor.app.data.AppContainer
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto
import com.miletor.app.ui.components.InsetRow

internal class PackListItem(
    private val items: List<WordPackDto>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: AppContainer,
    private val packs: MutableState<List<WordPackDto>>,
    private val selectedPack: MutableState<WordPackDto?>,
    private val itemsLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val packItems: MutableState<List<WordPackItemDto>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val pack = items[index]
        // The divider test compares against packs.value.size. With 4 packs, rows 0 to 2 get a
        // divider.
        InsetRow(
            title = pack.name,
            value = "${pack.itemCount} 条",
            divider = index < packs.value.size - 1,
            onClick = remember(pack, scope, container) {
                // The action from selectPackAction is reused across recompositions and rebuilt
                // only when pack, scope or container changes. The state holders are not keys.
                selectPackAction(pack, selectedPack, scope, container, itemsLoading, error, packItems)
            },
        )
    }
}
