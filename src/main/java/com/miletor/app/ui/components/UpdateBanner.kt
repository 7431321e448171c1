/*
 * Shows a full-width, tinted, rounded strip with the update's banner text and a trailing chevron,
 * and tapping anywhere on it calls onClick. From UpdateInfo only bannerText is read; colours,
 * sizes and spacing all come from the theme tokens.
 */
package com.miletor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.miletor.app.data.UpdateInfo
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing

/** 看板顶部的新版本提示条；整条可点。 */
@Composable
fun UpdateBanner(info: UpdateInfo, onClick: () -> Unit) {
    // Modifier order matters: clip comes before background so the tint fills only the rounded
    // shape, and clickable comes before padding so the padded edges also react to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radius.sm))
            .background(Palette.actionTint)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width left over by the spacer and chevron, so the chevron
        // sits at the right edge and long text wraps instead of squeezing it.
        Text(info.bannerText, color = Palette.action, fontSize = AppleTypography.footnoteSize, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(Spacing.sm))
        Text("›", color = Palette.action, fontSize = AppleTypography.headlineSize, fontWeight = AppFontWeight.semiBold)
    }
}
