/*
 * Theme mode choices with stored keys; fromKey trims and lowercases input, falling back to SYSTEM
 * for null or unknown keys.
 */
package com.miletor.app.ui.theme

/** 主题模式：跟随系统 / 强制 dark / 强制 light。 */
enum class ThemeMode(val key: String, val label: String) {
    SYSTEM("system", "跟随系统"),
    DARK("dark", "暗色"),
    LIGHT("light", "亮色");

    companion object {
        fun fromKey(key: String?): ThemeMode =
            entries.firstOrNull { it.key == key?.trim()?.lowercase() } ?: SYSTEM
    }
}
