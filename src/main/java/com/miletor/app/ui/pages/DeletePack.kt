/*
 * Deletes a word pack on the server. If the delete succeeds, it shows a toast, clears the
 * selection and reloads the pack list. Any failure goes into the shared error state.
 */
package com.miletor.app.ui.pages

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.miletor.app.data.AppContainer
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.WordPackDto

import kotlinx.coroutines.CoroutineScope

internal suspend fun deletePack(
    container: AppContainer,
    pack: WordPackDto,
    context: Context,
    selectedPack: MutableState<WordPackDto?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    packs: MutableState<List<WordPackDto>>,
) {
    runCatching {
        container.teacher.deleteWordPack(pack.id)
        // These steps sit inside runCatching after the delete call, so they run only if
        // deleteWordPack returns without throwing. An exception raised by one of them is also
        // reported as a delete failure.
        Toast.makeText(context, "词块已删除/归档", Toast.LENGTH_SHORT).show()
        selectedPack.value = null
        refreshPacks(scope = scope, container = container, loading = loading, error = error, packs = packs)
    }
        .onFailure { error.value = it.displayError("删除词块失败") }
}
