/*
 * Builds the review direction and review range rows of a settings page from Compose state holders
 * that the caller owns and passes in. The first row shows the label for the current review mode
 * and hosts the direction content, which gets the same holders. The second row shows a summary of
 * the chosen first letters, select-all and clear buttons, and a letter grid. Each action first
 * updates the shared selected set, then calls persist or toggleLetter with the container, scope,
 * saving flag and message state.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewModes
import com.miletor.app.data.ReviewSettings
import com.miletor.app.ui.components.InsetRow
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Spacing

import kotlinx.coroutines.CoroutineScope

/**
 * Fields are references to caller-owned MutableState, so writes here update the caller's state and
 * every composable that reads it.
 */
private class SettingsScreenInsetContent(
    private val review: androidx.compose.runtime.MutableState<ReviewSettings>,
    private val savingOptions: androidx.compose.runtime.MutableState<Boolean>,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
    private val msg: androidx.compose.runtime.MutableState<String?>,
    private val msgIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val available: androidx.compose.runtime.MutableState<Map<String, Int>>,
) {
    /**
     * Content is a ColumnScope extension, so it can only run inside a Column, and its two rows
     * stack vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        // The value text reads review.value.mode, so this row recomposes whenever the review
        // settings change.
        InsetRow(
            title = "复习方向",
            value = ReviewModes.label(review.value.mode),
            chevron = true,
            trailing = {
                ReviewDirectionContent(
                    savingOptions = savingOptions,
                    container = container,
                    scope = scope,
                    review = review,
                    selected = selected,
                    msg = msg,
                    msgIsError = msgIsError,
                )()
            },
        )

        InsetRow(
            title = "复习范围（首字母）",
            chevron = false,
            trailing = {
                Column(
                    modifier = Modifier.padding(horizontal = 0.dp, vertical = Spacing.xs),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The summary reads both the mode and the selected set, so it redraws when
                        // either one changes.
                        Text(
                            text = selectionLabel(review.value.mode, selected.value),
                            color = Palette.action,
                            fontSize = AppleTypography.footnoteSize,
                            fontWeight = AppFontWeight.medium,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
                            // The new full set is assigned before persist runs, so persist gets
                            // the updated selection and not the old one.
                            MiniButton(
                                text = "全选",
                                onTap = {
                                    selected.value = ReviewSettings.ALL_LETTERS.toSet()
                                    persist(container, scope, review, savingOptions, msg, msgIsError, review.value.mode, selected.value)
                                },
                            )
                            // As with select-all, the empty set is stored first, so persist
                            // receives it together with the current mode.
                            MiniButton(
                                text = "清空",
                                onTap = {
                                    selected.value = emptySet()
                                    persist(container, scope, review, savingOptions, msg, msgIsError, review.value.mode, selected.value)
                                },
                            )
                        }
                    }
                    Spacer(Modifier.height(Spacing.sm))
                    // Selected letters and the available map are read on each recomposition; a tap
                    // passes only the letter and the shared holders to toggleLetter.
                    LetterGrid(
                        selectedLetters = selected.value,
                        dueCountsByFirst = available.value,
                        onToggle = { letter -> toggleLetter(selected, available, msg, msgIsError, review, container, scope, savingOptions, letter) },
                    )
                }
            },
        )
    }
}
