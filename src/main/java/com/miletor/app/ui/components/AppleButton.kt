package com.miletor.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.miletor.app.ui.theme.AppFontWeight
import com.miletor.app.ui.theme.AppleTypography
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.Radius
import com.miletor.app.ui.theme.Spacing

/** Filled: action colour; Gray: neutral fill; Tinted: action tint with action text. */
enum class AppleButtonStyle { Filled, Gray, Tinted }

/** Compact capsule button; while loading a small spinner replaces the icon. */
@Composable
fun AppleButton(
    text: String,
    style: AppleButtonStyle,
    icon: (@Composable () -> Unit)? = null,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val bg = when (style) {
        AppleButtonStyle.Filled -> Palette.action
        AppleButtonStyle.Gray -> Palette.surface3
        AppleButtonStyle.Tinted -> Palette.actionTint
    }
    val fg = when (style) {
        AppleButtonStyle.Filled -> Palette.invertedLabel
        AppleButtonStyle.Gray -> Palette.label
        AppleButtonStyle.Tinted -> Palette.action
    }
    Row(
        modifier = Modifier.height(Spacing.buttonHeight * 0.72f).alpha(if (enabled) 1f else 0.5f)
            .clip(RoundedCornerShape(Radius.capsule)).background(bg)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = Spacing.base),
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(14.dp), color = fg, strokeWidth = 2.dp)
        else icon?.invoke()
        Text(text = text, color = fg, fontSize = AppleTypography.subheadSize, fontWeight = AppFontWeight.semiBold)
    }
}
