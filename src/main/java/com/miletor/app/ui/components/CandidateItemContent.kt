/*
 * Renders the candidate row for one lazy list index, marking it selected when its wordId is in
 * selectedWordIds and toggling that candidate through onToggleSelect on click.
 */
package com.miletor.app.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.miletor.app.data.remote.WordPackCandidate

class CandidateItemContent(
    private val items: List<WordPackCandidate>,
    private val selectedWordIds: Set<Long>,
    private val pageItems: List<WordPackCandidate>,
    private val onToggleSelect: (WordPackCandidate) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CandidateWordRow(
            candidate = item,
            selected = item.wordId in selectedWordIds,
            showDivider = index < pageItems.size - 1,
            onClick = { onToggleSelect(item) }
        )
    }
}
