package com.miletor.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Single access point for the active palette plus extra semantic roles
 * that do not map directly onto MaterialTheme's ColorScheme.
 *
 * Usage:
 *   val p = Palette
 *   Box(Modifier.background(p.bg)) { ... }
 */
object Palette {
    /**
     * Each getter reads LocalMiletorPalette.current on every access and caches nothing. These
     * values can therefore only be read inside a composable, come from the nearest provider, and
     * callers pick up a new palette when the provided value changes.
     */
    val isDark: Boolean @Composable get() = LocalMiletorPalette.current.isDark

    val bg: Color @Composable get() = LocalMiletorPalette.current.bg
    val surface1: Color @Composable get() = LocalMiletorPalette.current.surface1
    val surface2: Color @Composable get() = LocalMiletorPalette.current.surface2
    val surface3: Color @Composable get() = LocalMiletorPalette.current.surface3

    val border: Color @Composable get() = LocalMiletorPalette.current.border
    val borderStrong: Color @Composable get() = LocalMiletorPalette.current.borderStrong

    val text: Color @Composable get() = LocalMiletorPalette.current.text
    val muted: Color @Composable get() = LocalMiletorPalette.current.muted
    val faint: Color @Composable get() = LocalMiletorPalette.current.faint

    val primary: Color @Composable get() = LocalMiletorPalette.current.primary
    val onPrimary: Color @Composable get() = LocalMiletorPalette.current.onPrimary
    val accent: Color @Composable get() = LocalMiletorPalette.current.accent

    val success: Color @Composable get() = LocalMiletorPalette.current.success
    val warning: Color @Composable get() = LocalMiletorPalette.current.warning
    val danger: Color @Composable get() = LocalMiletorPalette.current.danger

    // Further semantic roles; canvas mirrors bg.
    val canvas: Color @Composable get() = LocalMiletorPalette.current.bg
    /**
     * action, positive, caution and destructive read their own palette fields, not primary,
     * success, warning or danger. Changing one set of colors leaves the other untouched.
     */
    val action: Color @Composable get() = LocalMiletorPalette.current.action
    val actionPressed: Color @Composable get() = LocalMiletorPalette.current.actionPressed
    val actionTint: Color @Composable get() = LocalMiletorPalette.current.actionTint
    val positive: Color @Composable get() = LocalMiletorPalette.current.positive
    val caution: Color @Composable get() = LocalMiletorPalette.current.caution
    val destructive: Color @Composable get() = LocalMiletorPalette.current.destructive
    val label: Color @Composable get() = LocalMiletorPalette.current.label
    val label2: Color @Composable get() = LocalMiletorPalette.current.label2
    val label3: Color @Composable get() = LocalMiletorPalette.current.label3
    val label4: Color @Composable get() = LocalMiletorPalette.current.label4
    val separator: Color @Composable get() = LocalMiletorPalette.current.separator
    val separatorStrong: Color @Composable get() = LocalMiletorPalette.current.separatorStrong
    val secondaryLabel: Color @Composable get() = LocalMiletorPalette.current.label2
    val tertiaryLabel: Color @Composable get() = LocalMiletorPalette.current.label3
    val secondaryFill: Color @Composable get() = LocalMiletorPalette.current.surface3
    val invertedLabel: Color @Composable get() = LocalMiletorPalette.current.onPrimary
}
