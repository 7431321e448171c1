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
    val LargeTitleSize = 34.sp
    // 28pt — `.title1`
    val Title1Size = 28.sp
    // 22pt — `.title2` (section headers)
    val Title2Size = 22.sp
    // 17pt — `.headline` (row titles, button labels)
    val HeadlineSize = 17.sp
    // 17pt — `.body`
    val BodySize = 17.sp
    // 15pt — `.subheadline`
    val SubheadSize = 15.sp
    // 13pt — `.footnote`
    val FootnoteSize = 13.sp
    // 12pt — `.caption1`
    val CaptionSize = 12.sp

    // ── Letter spacing ─────────────────────────────────────────────────
    // Tightens progressively at larger sizes (negative ls).
    val LargeTitleLetterSpacing = (-0.4).sp
    /**
     * Only the four largest sizes get tightening; body, subhead, footnote and caption have no
     * spacing here.
     */
    val Title1LetterSpacing = (-0.3).sp
    val Title2LetterSpacing = (-0.2).sp
    /**
     * Headline and body are both 17sp, so this spacing is the only difference defined between them
     * here.
     */
    val HeadlineLetterSpacing = (-0.1).sp

    // ── Mono for numerics ──────────────────────────────────────────────
    val Mono = FontFamily.Monospace
}
