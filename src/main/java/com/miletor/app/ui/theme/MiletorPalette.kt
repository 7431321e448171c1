package com.miletor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * 業務框架色 tokens。
 * 語意名別名（action/positive/caution/destructive/label* 等）預設指向對應的框架色，供 UI 層直接引用。
 */
data class MiletorPalette(
    val isDark: Boolean,

    // --- 框架色（surface / border / text / accent） ---
    val bg: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val border: Color,
    val borderStrong: Color,
    val text: Color,
    val muted: Color,
    val dim: Color,
    val faint: Color = dim,

    // --- 語意色 ---
    val primary: Color,
    val onPrimary: Color,
    val accent: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,

    // --- 語意名別名 ---
    val action: Color = primary,
    val actionPressed: Color = primary,
    val actionTint: Color = primary.copy(alpha = 0.16f),
    val positive: Color = success,
    val caution: Color = warning,
    val destructive: Color = danger,
    val label: Color = text,
    val label2: Color = muted,
    val label3: Color = faint,
    val label4: Color = faint.copy(alpha = 0.5f),
    val separator: Color = border,
    val separatorStrong: Color = borderStrong,
    val archive: Color = action,
    val archivePressed: Color = actionPressed,
    val archiveTint: Color = actionTint,
    val addCelebrate: Color = positive,
    val dateMark: Color = caution,
    val purge: Color = destructive,
    val navText: Color = label,
    val navToolText: Color = label2,
    val navToolBorder: Color = label3,
    val chromeFill: Color = label4,
    val chromePressed: Color = separator,
    val softFill: Color = separatorStrong,
)
