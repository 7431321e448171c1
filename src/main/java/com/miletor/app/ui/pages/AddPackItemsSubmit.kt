/*
 * Sends a batch of new items to one word pack, using the input mode picked by the current add tab,
 * and then updates the screen state it was handed. It sets the submitting flag, clears the old
 * error and calls the teacher API that matches the tab inside runCatching. On success it stores
 * the result, shows a summary toast, reloads the pack's items, bumps the candidate nonce and
 * clears that tab's input. On failure it writes a display error. The caller owns all of this
 * state, held in Compose MutableState objects.
 */
package com.miletor.app.ui.pages

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.AddItemsResult
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto
import com.miletor.app.ui.components.TableColumnMapping
import com.miletor.app.ui.components.WordPackAddTab
import com.miletor.app.ui.components.formatAddItemsSummary

import kotlinx.coroutines.CoroutineScope

internal suspend fun addPackItemsSubmit(
    addSubmitting: MutableState<Boolean>,
    addSubmitError: MutableState<String?>,
    container: AppContainer,
    pack: WordPackDto,
    addTab: MutableState<WordPackAddTab>,
    selectedWordIds: MutableState<Set<Long>>,
    addItemsText: MutableState<String>,
    addTableText: MutableState<String>,
    tableDelimiter: MutableState<String>,
    tableHasHeader: MutableState<Boolean>,
    tableColumnMapping: MutableState<TableColumnMapping>,
    context: Context,
    addItemsResult: MutableState<AddItemsResult?>,
    scope: CoroutineScope,
    itemsLoading: MutableState<Boolean>,
    error: MutableState<String?>,
    packItems: MutableState<List<WordPackItemDto>>,
    selectedPack: MutableState<WordPackDto?>,
    candidatesReloadNonce: MutableState<Int>,
    tableHeaderAutoDetected: MutableState<Boolean>,
) {
    // The flag is cleared after both outcome handlers have run. runCatching turns a thrown error
    // into a failed outcome, so an exception from the API call cannot skip the reset.
    addSubmitting.value = true
    addSubmitError.value = null
    val outcome = runCatching {
        when (addTab.value) {
            WordPackAddTab.FROM_LIBRARY ->
                container.teacher.addPackItemsWordIds(
                    packId = pack.id,
                    wordIds = selectedWordIds.value.toList(),
                )
            WordPackAddTab.PASTE_TEXT ->
                container.teacher.addPackItemsText(
                    packId = pack.id,
                    text = addItemsText.value,
                )
            WordPackAddTab.TABLE ->
                container.teacher.addPackItemsTable(
                    packId = pack.id,
                    table = addTableText.value,
                    delimiter = tableDelimiter.value,
                    hasHeader = tableHasHeader.value,
                    lemmaCol = tableColumnMapping.value.lemmaCol,
                    meaningCol = tableColumnMapping.value.meaningCol,
                    posCol = tableColumnMapping.value.posCol,
                )
        }
    }
    outcome.onSuccess { result ->
        addItemsResult.value = result
        Toast.makeText(context, formatAddItemsSummary(result), Toast.LENGTH_LONG).show()
        loadItems(scope, container, itemsLoading, error, packItems, pack.id)
        // A null packCount leaves selectedPack as it was, with its old itemCount. A count of 12
        // replaces it with a copy whose itemCount is 12.
        result.packCount?.let { selectedPack.value = pack.copy(itemCount = it) }
        // Bumping the nonce makes the candidate list reload.
        candidatesReloadNonce.value += 1
        // Input is cleared only when at least one item was added. For pasted text and tables,
        // nothing may be skipped either, so the user can still correct the input. A library
        // selection is cleared even if some words were skipped.
        when (addTab.value) {
            WordPackAddTab.FROM_LIBRARY ->
                if (result.added > 0) selectedWordIds.value = emptySet()
            WordPackAddTab.PASTE_TEXT ->
                if (result.added > 0 && result.skipped.isEmpty()) {
                    addItemsText.value = ""
                }
            WordPackAddTab.TABLE ->
                if (result.added > 0 && result.skipped.isEmpty()) {
                    addTableText.value = ""
                    // A full table reset also turns off the header flag and the auto-detect
                    // marker, and puts back the default column mapping.
                    tableHasHeader.value = false
                    tableHeaderAutoDetected.value = false
                    tableColumnMapping.value = TableColumnMapping()
                }
        }
    }
    outcome.onFailure { e ->
        addSubmitError.value = e.displayError("批量加词失败，请检查内容后重试")
    }
    addSubmitting.value = false
}
