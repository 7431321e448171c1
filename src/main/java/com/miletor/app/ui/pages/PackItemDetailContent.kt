/*
 * Shows one word-pack item as a row: the word above a grey line of its part of speech and meaning,
 * with a delete button at the end. The class is itself the composable function, so an instance can
 * be passed wherever a @Composable () -> Unit is expected. Its constructor captures the scope,
 * container, pack and item together with the shared loading, error and item-list states that the
 * delete action receives.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.miletor.app.data.AppContainer
import com.miletor.app.data.remote.WordPackDto
import com.miletor.app.data.remote.WordPackItemDto
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette

/** A pack item's word, part of speech and meaning, with a button that deletes the item from the pack. */
internal class PackItemDetailContent(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: AppContainer,
    private val pack: WordPackDto,
    private val item: WordPackItemDto,
    private val itemsLoading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val packItems: MutableState<List<WordPackItemDto>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(item.lemma, color = Palette.label, fontSize = AppleTypography.bodySize)
                // Blank entries are dropped before joining, so an item without a part of speech
                // shows just its meaning, with no leading space.
                Text(
                    (item.pos + item.meaning).filter { it.isNotBlank() }.joinToString(" "),
                    color = Palette.label3,
                    fontSize = AppleTypography.footnoteSize,
                )
            }
            // The click handler is a WordPackItemDeleteAction built from the same captured values,
            // so it works on the very states this row was given.
            TextButton(onClick = WordPackItemDeleteAction(scope, container, pack, item, itemsLoading, error, packItems)) {
                Text("删除", color = Palette.destructive)
            }
        }
    }
}
