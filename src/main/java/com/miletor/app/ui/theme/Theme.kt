/*
 * Builds the app theme from two fixed palettes: MiletorTheme picks DarkPalette or LightPalette
 * from its darkTheme flag, publishes the choice through LocalMiletorPalette, and converts it with
 * schemeOf into a Material 3 ColorScheme that MaterialTheme passes to content along with
 * MiletorType. Only roles mapped in schemeOf reach Material components; fields such as archive,
 * purge, dateMark or navText are readable only from the composition local.
 */
package com.miletor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 深色与亮色两套调色板。
 */
val DarkPalette = MiletorPalette(
    isDark = true,
    bg = AppleColors.canvas,            // 画布
    surface1 = AppleColors.surface1,           // 一级抬升
    surface2 = AppleColors.surface2,           // 二级抬升
    surface3 = AppleColors.surface3,           // 三级抬升
    border = AppleColors.separator,            // 分隔线 / 浅描边
    borderStrong = AppleColors.separatorStrong, // 强描边
    text = AppleColors.label,                  // 主文字
    muted = AppleColors.label2,                // 次级
    dim = AppleColors.label3,                  // 更淡
    primary = AppleColors.action,
    onPrimary = Color.White,
    accent = AppleColors.action,
    success = AppleColors.positive,
    warning = AppleColors.caution,
    danger = AppleColors.destructive,
    archive = AppleColors.action,
    archivePressed = AppleColors.actionPressed,
    archiveTint = AppleColors.actionTint,
    addCelebrate = AppleColors.positive,
    dateMark = AppleColors.caution,
    purge = AppleColors.destructive,
    navText = AppleColors.label,
    navToolText = AppleColors.label2,
    navToolBorder = AppleColors.label3,
    chromeFill = AppleColors.label4,
    chromePressed = AppleColors.separator,
    softFill = AppleColors.separatorStrong,
)

/**
 * Unlike the dark set, several fields here are literal colors, and some share one value: primary,
 * accent and archive are equal, as are success and addCelebrate, warning and dateMark, danger and
 * purge, and borderStrong and softFill, so recoloring one role means editing each of its twins.
 */
val LightPalette = MiletorPalette(
    isDark = false,
    bg = AppleColors.canvasLight,
    surface1 = AppleColors.surface1Light,
    surface2 = AppleColors.surface2Light,
    surface3 = AppleColors.surface3Light,
    border = AppleColors.separatorLight,
    borderStrong = Color(0xFFC7C7CC),
    text = AppleColors.labelLight,
    muted = AppleColors.label2Light,
    dim = AppleColors.label3Light,
    primary = Color(0xFF0066CC),
    onPrimary = Color.White,
    accent = Color(0xFF0066CC),
    success = Color(0xFF34C759),
    warning = Color(0xFFFF9500),
    danger = Color(0xFFFF3B30),
    archive = Color(0xFF0066CC),
    archivePressed = Color(0xFF004499),
    archiveTint = Color(0x290066CC),
    addCelebrate = Color(0xFF34C759),
    dateMark = Color(0xFFFF9500),
    purge = Color(0xFFFF3B30),
    navText = AppleColors.labelLight,
    navToolText = AppleColors.label2Light,
    navToolBorder = AppleColors.label3Light,
    chromeFill = AppleColors.label4Light,
    chromePressed = AppleColors.separatorLight,
    softFill = Color(0xFFC7C7CC),
)

/**
 * Only the listed styles are overridden; every other Typography slot, such as displayLarge or
 * labelMedium, keeps the Material 3 default, and only displaySmall uses the serif family.
 */
private val MiletorType = Typography(
    displaySmall = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
    headlineSmall = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
    titleLarge = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
    bodyLarge = TextStyle(fontSize = 15.sp),
    bodyMedium = TextStyle(fontSize = 14.sp),
    bodySmall = TextStyle(fontSize = 13.sp),
    labelSmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
)

/**
 * The isDark flag, not the colors, picks the builder, which matters for every role not passed here
 * (tertiary, the surface container roles and others), since those fall back to the dark or light
 * Material baseline.
 */
private fun schemeOf(p: MiletorPalette): ColorScheme =
    if (p.isDark) {
        darkColorScheme(
            primary = p.primary, onPrimary = p.onPrimary, secondary = p.accent, onSecondary = p.onPrimary,
            background = p.bg, onBackground = p.text, surface = p.surface1,
            onSurface = p.text, surfaceVariant = p.surface2, onSurfaceVariant = p.muted,
            error = p.danger, onError = Color.White, outline = p.border,
        )
    } else {
        // Differs from the dark branch only in passing Color.White for onSecondary instead of
        // p.onPrimary; both shown palettes set onPrimary to Color.White, so the two branches map
        // identically.
        lightColorScheme(
            primary = p.primary, onPrimary = p.onPrimary, secondary = p.accent, onSecondary = Color.White,
            background = p.bg, onBackground = p.text, surface = p.surface1,
            onSurface = p.text, surfaceVariant = p.surface2, onSurfaceVariant = p.muted,
            error = p.danger, onError = Color.White, outline = p.border,
        )
    }

/**
 * Any read outside MiletorTheme gets the dark palette, whatever the system setting. A static local
 * recomposes the whole content when the value changes, which is acceptable because the palette
 * rarely switches.
 */
internal val LocalMiletorPalette = staticCompositionLocalOf { DarkPalette }

@Composable
fun MiletorTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val palette = if (darkTheme) DarkPalette else LightPalette
    // The provider wraps MaterialTheme so content reading LocalMiletorPalette and content reading
    // MaterialTheme.colorScheme see the same palette choice.
    CompositionLocalProvider(LocalMiletorPalette provides palette) {
        MaterialTheme(colorScheme = schemeOf(palette), typography = MiletorType, content = content)
    }
}
