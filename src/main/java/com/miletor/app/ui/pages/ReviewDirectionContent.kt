/*
 * Draws the review direction setting: a header row with a saving caption while savingOptions is
 * true, then a row of three chips. Each chip is highlighted when review.value.mode equals its own
 * mode string. Its click passes persist that string and the current selected set, along with the
 * shared review, savingOptions, msg and msgIsError holders.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewSettings
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Spacing
import kotlinx.coroutines.CoroutineScope

// Review direction picker: one chip per mode, each persisting the chosen mode with the current selection.
internal class ReviewDirectionContent(
    private val savingOptions: MutableState<Boolean>,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val review: MutableState<ReviewSettings>,
    private val selected: MutableState<Set<String>>,
    private val msg: MutableState<String?>,
    private val msgIsError: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        return Column(Modifier.padding(vertical = Spacing.xs)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("复习方向", color = Palette.label, fontSize = AppleTypography.bodySize)
            // Reading savingOptions.value here makes the header recompose when that state flips,
            // so the caption appears and disappears with no other trigger.
            if (savingOptions.value) Text("保存中…", color = Palette.label3, fontSize = AppleTypography.captionSize)
        }
        Spacer(Modifier.height(Spacing.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            // Highlighting is an exact string comparison, so a stored mode other than the three
            // literals below leaves every chip unselected.
            ModeChip("英→中", review.value.mode == "word2meaning", {
                // selected.value is read inside the click lambda, so the set passed is the one
                // current at tap time, not the one seen at composition.
                persist(
                container = container,
                scope = scope,
                review = review,
                savingOptions = savingOptions,
                msg = msg,
                msgIsError = msgIsError,
                newMode = "word2meaning",
                selected = selected.value,
            )
            })
            ModeChip("中→英", review.value.mode == "meaning2word", {
                persist(
                container = container,
                scope = scope,
                review = review,
                savingOptions = savingOptions,
                msg = msg,
                msgIsError = msgIsError,
                newMode = "meaning2word",
                selected = selected.value,
            )
            })
            // This is the same persist call as the other chips, and only newMode differs, so
            // adding a mode takes another chip with its literal written in both the comparison and
            // newMode.
            ModeChip("混合", review.value.mode == "mixed", {
                persist(
                container = container,
                scope = scope,
                review = review,
                savingOptions = savingOptions,
                msg = msg,
                msgIsError = msgIsError,
                newMode = "mixed",
                selected = selected.value,
            )
            })
        }
    }
    }
}
