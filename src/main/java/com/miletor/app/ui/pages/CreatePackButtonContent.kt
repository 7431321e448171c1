/*
 * Shows a "创建" text button that reads the pending pack name from newPackName, trims it, and
 * launches createPackAndRefresh in the given scope if the result is not empty. The dialog,
 * loading, error and pack-list states are only passed through to that function.
 */
package com.miletor.app.ui.pages

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.miletor.app.data.AppContainer
import com.miletor.app.data.remote.WordPackDto
import kotlinx.coroutines.launch

/**
 * Button that creates a word pack from the trimmed name, if it is not empty.
 */
internal class CreatePackButtonContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: AppContainer,
    private val newPackName: MutableState<String>,
    private val showCreateDialog: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val packs: MutableState<List<WordPackDto>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click lambda is cached per scope and container. It reads newPackName.value when
        // clicked, so it still sees the latest text even though the name is not a remember key.
        val onCreatePressed = remember(scope, container) {
            {
                // A name such as "  " trims to "" and starts no coroutine.
                val name = newPackName.value.trim()
                if (name.isNotEmpty()) {
                    scope.launch {
                        createPackAndRefresh(container, name, showCreateDialog, scope, loading, error, packs)
                    }
                }
            }
        }
        TextButton(onClick = onCreatePressed) {
            Text("创建")
        }
    }
}
