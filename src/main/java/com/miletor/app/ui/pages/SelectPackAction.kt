/*
 * Returns a click handler. When it is called, the handler marks the given pack as selected and
 * starts loading that pack's items. Building the handler changes no state.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState

import com.miletor.app.data.AppContainer
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto

import kotlinx.coroutines.CoroutineScope

internal fun selectPackAction(
    pack: WordPackDto,
    selectedPack: MutableState<WordPackDto?>,
    scope: CoroutineScope,
    container: AppContainer,
    itemsLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    packItems: MutableState<List<WordPackItemDto>>,
): () -> Unit {
    return {
        selectedPack.value = pack
        loadItems(scope, container, itemsLoading, error, packItems, pack.id)
    }
}
