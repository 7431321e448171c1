/*
 * Emits one capsule per entry of ReviewSettings.ALL_LETTERS into the caller's flow row, and each
 * capsule reports taps through onToggle with its letter. The function keeps no state of its own.
 * The highlight only changes once the caller passes an updated selected set back in.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.miletor.app.data.ReviewSettings
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing

/**
 * Letter selector chips: one capsule per letter, highlighted when selected, with the
 * available word count shown when it is known and positive.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.LetterGridItem(
    available: Map<String, Int>,
    infoKnown: Boolean,
    selected: Set<String>,
    onToggle: (String) -> Unit,
) {
    for (letter in ReviewSettings.ALL_LETTERS) {
        // A letter missing from available counts as 0, so once infoKnown is true it is shown
        // disabled unless it is already selected.
        val count = available[letter] ?: 0
        // A letter becomes untoggleable only when its count is known and zero or below; a selected
        // one can still be cleared. While the info is unknown, every letter stays enabled.
        val canToggle = !(infoKnown && count <= 0)
        val isOn = letter in selected
        val chipBg = if (isOn) Palette.actionTint else Palette.surface3
        // Selection outranks enablement, so a selected letter whose count is 0 still uses the
        // action colour rather than the dim label4 tone.
        val fg = when {
            isOn -> Palette.action
            canToggle -> Palette.label
            else -> Palette.label4
        }
        // Clip comes before background and clickable so both the fill and the press ripple follow
        // the capsule shape. Padding comes last so the horizontal inset stays inside the tappable
        // area.
        Row(
            modifier = Modifier
                .height(Spacing.buttonHeight * 0.6f)
                .clip(RoundedCornerShape(Radius.capsule))
                .background(chipBg)
                .clickable(enabled = canToggle || isOn) { onToggle(letter) }
                .padding(horizontal = Spacing.sm),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = letter.uppercase(),
                color = fg,
                fontSize = AppleTypography.footnoteSize,
                fontWeight = if (isOn) AppFontWeight.semiBold else AppFontWeight.normal,
            )
            // The count shows only for a known positive count. For example, a count of 3 shows the
            // letter followed by 3, while a zero count or unknown info shows the letter alone.
            if (infoKnown && count > 0) {
                Spacer(Modifier.width(Spacing.xxs))
                Text(
                    text = count.toString(),
                    color = if (isOn) Palette.action else Palette.label3,
                    fontSize = AppleTypography.captionSize,
                )
            }
        }
    }
}
