package com.miletor.app.ui.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * SF-inspired type sizes. iOS `.largeTitle` is 34pt and `.body` is 17pt;
 * on Android we approximate with the default font plus the slightly
 * tighter negative letter-spacing Apple typography uses at large sizes.
 */
object AppleTypography {

    // ── Sizes ──────────────────────────────────────────────────────────
    // 34pt — `.largeTitle`
    val largeTitleSize = 34.sp
    // 28pt — `.title1`
    val title1Size = 28.sp
    // 22pt — `.title2` (section headers)
    val title2Size = 22.sp
    // 20pt — `.title3`
    val title3Size = 20.sp
    // 17pt — `.headline` (row titles, button labels)
    val headlineSize = 17.sp
    // 17pt — `.body`
    val bodySize = 17.sp
    // 15pt — `.subheadline`
    val subheadSize = 15.sp
    // 13pt — `.footnote`
    val footnoteSize = 13.sp
    // 12pt — `.caption1`
    val captionSize = 12.sp
    // meta lines (badges, dates) — same as caption
    val metaSize = captionSize

    // ── Letter spacing ─────────────────────────────────────────────────
    // Tightens progressively at larger sizes (negative ls).
    val largeTitleLetterSpacing = (-0.4).sp
    /**
     * Only the four largest sizes get tightening; body, subhead, footnote and caption have no
     * spacing here.
     */
    val title1LetterSpacing = (-0.3).sp
    val title2LetterSpacing = (-0.2).sp
    /**
     * Headline and body are both 17sp, so this spacing is the only difference defined between them
     * here.
     */
    val headlineLetterSpacing = (-0.1).sp

    // ── Mono for numerics ──────────────────────────────────────────────
    val mono = FontFamily.Monospace
}
