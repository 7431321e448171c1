package com.miletor.app.ui.theme

import androidx.compose.ui.text.font.FontWeight

/**
 * Font weights used across the app.
 *
 * Use [AppFontWeight.semiBold] for "slightly heavier than regular" text and
 * [AppFontWeight.bold] for true emphasis.
 */
object AppFontWeight {
    /** Medium (500). */
    val medium = FontWeight(500)

    /** Semibold (600). */
    val semiBold = FontWeight(600)

    /** Bold (700). */
    val bold = FontWeight(700)

    /** Regular (400). */
    val normal = FontWeight(400)
}
