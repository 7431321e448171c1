/*
 * Draws a small subheading inside a card, using the theme's muted colour, extra-small text size
 * and medium weight.
 */
package com.miletor.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.TextSize

/** 卡片内的小节标题（小号、次级色）。 */
@Composable
fun SectionLabel(text: String) {
    Text(text, color = Palette.muted, fontSize = TextSize.xs, fontWeight = AppFontWeight.medium)
}
