/*
 * Signs out through container.auth, holding loggingOut true across the suspending logout call.
 */
package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer

// =========================================================================
// 退出登录 —— 完成后回调 onLoggedOut。
// =========================================================================
internal suspend fun logOut(
    container: AppContainer,
    onLoggedOut: () -> Unit,
    loggingOut: MutableState<Boolean>,
) {
    loggingOut.value = true
    container.auth.logout()
    loggingOut.value = false
    // The callback runs after the flag is cleared, so whatever it shows next sees an idle flag.
    onLoggedOut()
}
