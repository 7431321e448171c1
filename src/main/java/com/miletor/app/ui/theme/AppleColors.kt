package com.miletor.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * iOS-style system colour palette: dark-mode values plus their
 * light-mode counterparts.
 */
internal object AppleColors {
    // ── Accent (system blue) ──────────────────────────────────────────
    val action = Color(0xFF0A84FF)         // rgb(10, 132, 255)
    val actionPressed = Color(0xFF0066CC)  // pressed blue
    /**
     * Top byte is alpha: 0x29 = 41/255, about 16%, over the same blue as action.
     */
    val actionTint = Color(0x290A84FF)     // 16% blue (translucent fill)

    // ── Semantic system colours ───────────────────────────────────────
    val positive = Color(0xFF30D158)       // green
    val caution = Color(0xFFFFD60A)        // yellow
    val destructive = Color(0xFFFF453A)    // red

    // ── Surface ladder (3 levels) ────────────────────────────────────
    // base bg → card 1 → card 2 → card 3
    val canvas = Color(0xFF07080B)         // bg-base
    val surface1 = Color(0xFF121418)       // bg (card)
    val surface2 = Color(0xFF1B1E24)       // bg-2 (sub-card)
    val surface3 = Color(0xFF24282F)       // bg-3 (hover/pressed)

    // ── Label hierarchy (.primary / .secondary / .tertiary / .quaternary)
    val label = Color(0xFFF5F5F7)          // .primary
    /**
     * Alpha bytes give the stated opacities: 0xB8 = 184/255 ≈ 72%, 0x7A ≈ 48%, 0x47 ≈ 28%.
     */
    val label2 = Color(0xB8EBEBF5)         // .secondary (72%)
    val label3 = Color(0x7AEBEBF5)         // .tertiary  (48%)
    val label4 = Color(0x47EBEBF5)         // .quaternary (28%)

    // ── Separator ────────────────────────────────────────────────────
    val separator = Color(0x1AFFFFFF)      // 10% white
    val separatorStrong = Color(0x2EFFFFFF) // 18% white

    // ── Top hairline highlight ───────────────────────────────────────
    val rimHighlight = Color(0x6BFFFFFF)   // 42% white

    // ── Light-mode counterparts ───────────────────────────────────────
    val canvasLight = Color(0xFFF5F5F7)
    /**
     * Unlike the dark ladder, the light surfaces darken step by step from white.
     */
    val surface1Light = Color(0xFFFFFFFF)
    val surface2Light = Color(0xFFF2F2F7)
    val surface3Light = Color(0xFFE5E5EA)
    val labelLight = Color(0xFF1D1D1F)
    /**
     * These three light labels share one grey at 0x99 ≈ 60%, 0x4D ≈ 30% and 0x2E ≈ 18% alpha.
     */
    val label2Light = Color(0x993C3C43)
    val label3Light = Color(0x4D3C3C43)
    val label4Light = Color(0x2E3C3C43)
    val separatorLight = Color(0x473C3C43)
}
