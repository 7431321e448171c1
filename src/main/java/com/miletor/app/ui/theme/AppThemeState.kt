package com.miletor.app.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.miletor.app.data.TokenStore

/**
 * Process-wide holder for the light / dark / system theme preference,
 * kept outside composable scope so any screen can read or change it.
 */
object AppThemeState {
    /**
     * Stays SYSTEM until init runs; the private setter forces changes through init or update.
     */
    var mode by mutableStateOf(ThemeMode.SYSTEM)
        private set

    /** Applies the persisted choice. */
    fun init(store: TokenStore) {
        mode = ThemeMode.fromKey(store.themeMode)
    }

    /** Persist + apply. Compose recomposition picks it up automatically. */
    fun update(store: TokenStore, next: ThemeMode) {
        if (next == mode) return
        // Writing first means a failing store call leaves mode unchanged.
        store.themeMode = next.key
        mode = next
    }
}
