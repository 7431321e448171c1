package com.miletor.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Single access point for the active palette plus zusätzliche semantische Rollen,
 * die nicht direkt zur MaterialTheme-ColorScheme mappen.
 *
 * Aufruf:
 *   val p = Palette
 *   Box(Modifier.background(p.Bg)) { ... }
 */
object Palette {
    /**
     * Each getter reads LocalMiletorPalette.current on every access and caches nothing. These
     * values can therefore only be read inside a composable, come from the nearest provider, and
     * callers pick up a new palette when the provided value changes.
     */
    val isDark: Boolean @Composable get() = LocalMiletorPalette.current.isDark

    val Bg: Color @Composable get() = LocalMiletorPalette.current.bg
    val Surface1: Color @Composable get() = LocalMiletorPalette.current.surface1
    val Surface2: Color @Composable get() = LocalMiletorPalette.current.surface2
    val Surface3: Color @Composable get() = LocalMiletorPalette.current.surface3

    val Border: Color @Composable get() = LocalMiletorPalette.current.border
    val BorderStrong: Color @Composable get() = LocalMiletorPalette.current.borderStrong

    val Text: Color @Composable get() = LocalMiletorPalette.current.text
    val Muted: Color @Composable get() = LocalMiletorPalette.current.muted
    val Faint: Color @Composable get() = LocalMiletorPalette.current.faint

    val Primary: Color @Composable get() = LocalMiletorPalette.current.primary
    val OnPrimary: Color @Composable get() = LocalMiletorPalette.current.onPrimary
    val Accent: Color @Composable get() = LocalMiletorPalette.current.accent

    val Success: Color @Composable get() = LocalMiletorPalette.current.success
    val Warning: Color @Composable get() = LocalMiletorPalette.current.warning
    val Danger: Color @Composable get() = LocalMiletorPalette.current.danger

    // Further semantic roles; Canvas mirrors Bg.
    val Canvas: Color @Composable get() = LocalMiletorPalette.current.bg
    /**
     * Action, Positive, Caution and Destructive read their own palette fields, not Primary,
     * Success, Warning or Danger. Changing one set of colors leaves the other untouched.
     */
    val Action: Color @Composable get() = LocalMiletorPalette.current.action
    val ActionPressed: Color @Composable get() = LocalMiletorPalette.current.actionPressed
    val ActionTint: Color @Composable get() = LocalMiletorPalette.current.actionTint
    val Positive: Color @Composable get() = LocalMiletorPalette.current.positive
    val Caution: Color @Composable get() = LocalMiletorPalette.current.caution
    val Destructive: Color @Composable get() = LocalMiletorPalette.current.destructive
    val Label: Color @Composable get() = LocalMiletorPalette.current.label
    val Label2: Color @Composable get() = LocalMiletorPalette.current.label2
    val Label3: Color @Composable get() = LocalMiletorPalette.current.label3
    val Label4: Color @Composable get() = LocalMiletorPalette.current.label4
    val Separator: Color @Composable get() = LocalMiletorPalette.current.separator
    val SeparatorStrong: Color @Composable get() = LocalMiletorPalette.current.separatorStrong
}
