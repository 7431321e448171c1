package com.miletor.app.ui.theme

/** Font feature tag for tabular (fixed-width) numerals. */
internal const val FONT_FEATURE_TNUM = "tnum"
