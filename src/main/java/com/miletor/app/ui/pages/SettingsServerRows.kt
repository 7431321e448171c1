/*
 * Shows the masked server address and, only while a custom base URL is set, a row that restores
 * the default. The reset handler first writes to tokenStore and then rereads hasCustomBaseUrl and
 * baseUrl from it, so the shown state follows the store rather than being set by hand. After a
 * reset, the restore row disappears on the next recomposition.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.data.maskServerAddress
import com.miletor.app.ui.components.InsetRow

/** 服务器地址区：地址展示 + 恢复默认（仅自定义时允许重置）。 */
internal class SettingsServerRows(
    private val container: AppContainer,
    private val currentBaseUrl: MutableState<String>,
    private val hasCustomBaseUrl: MutableState<Boolean>,
    private val msg: MutableState<String?>,
    private val msgIsError: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Render() {
        // The address row draws a divider only when the reset row follows it.
        InsetRow(
            title = "服务器地址",
            value = maskServerAddress(currentBaseUrl.value),
            divider = hasCustomBaseUrl.value,
        )
        if (hasCustomBaseUrl.value) {
            InsetRow(
                title = "恢复默认服务器",
                leading = { Icon(Icons.Outlined.Refresh, contentDescription = null) },
                divider = false,
                onClick = {
                    container.tokenStore.resetBaseUrlToDefault()
                    hasCustomBaseUrl.value = container.tokenStore.hasCustomBaseUrl
                    currentBaseUrl.value = container.tokenStore.baseUrl
                    note(msg, msgIsError, "已恢复为默认服务器地址", error = false)
                },
            )
        }
    }
}
