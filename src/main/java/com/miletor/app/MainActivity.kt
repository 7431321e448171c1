package com.miletor.app

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.miletor.app.ui.theme.AppThemeState
import com.miletor.app.ui.theme.MiletorTheme
import com.miletor.app.ui.theme.Palette
import com.miletor.app.ui.theme.ThemeMode

/**
 * Single Activity host. No ViewModel — obtains the process-scoped AppContainer directly from
 * [MiletorApp] and hosts the full-screen [Root] composable inside the app theme.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = MiletorApp.from(application).container
        // Read once here for the pre-Compose window background and initial bar style; the
        // composition below re-reads it on its own.
        val mode = AppThemeState.mode
        val isDark = when (mode) {
            // isSystemInDarkTheme() is composable, so outside composition the night bits are read
            // from the configuration directly.
            ThemeMode.SYSTEM -> systemInDark()
            ThemeMode.DARK -> true
            ThemeMode.LIGHT -> false
        }

        // Match the window background to the resolved theme before Compose draws its first frame.
        window.setBackgroundDrawable(
            ColorDrawable(if (isDark) 0xFF0E1116.toInt() else 0xFFFFFFFF.toInt())
        )

        // The lambda captures this onCreate's isDark; later changes are applied by the SideEffect
        // inside setContent.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                Color.TRANSPARENT,
                Color.TRANSPARENT,
                detectDarkMode = { isDark },
            ),
        )
        setContent {
            // Re-read the theme mode on each composition so the theme follows it without a restart.
            val currentMode = AppThemeState.mode
            val configDark = when (currentMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
            }
            // When the resolved dark mode changes, re-apply the system-bar style so the
            // status bar icons stay readable.
            val syncSystemBars = remember(this, configDark) {
                {
                    enableEdgeToEdge(
                        statusBarStyle = SystemBarStyle.auto(
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            detectDarkMode = { configDark },
                        ),
                    )
                }
            }
            // Runs after every successful composition, so the bar style is re-applied even if
            // nothing changed.
            SideEffect(syncSystemBars)
            MiletorTheme(configDark) {
                Surface(modifier = Modifier.fillMaxSize(), color = Palette.bg) {
                    com.miletor.app.Root(container)
                }
            }
        }
    }

    private fun systemInDark(): Boolean {
        val modeMask = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // UNDEFINED and NO both count as light.
        return modeMask == Configuration.UI_MODE_NIGHT_YES
    }
}
