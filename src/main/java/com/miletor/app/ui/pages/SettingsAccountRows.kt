/*
 * Renders the account section as a column of InsetRows built from values captured at construction,
 * plus two action rows that launch logOut on the given scope. The switch-account row and the
 * logout row call the same logOut with onLoggedOut and loggingOut. Only the logout row checks
 * first that no logout is already running and that the user is logged in.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.miletor.app.data.AppContainer
import com.miletor.app.ui.components.InsetRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 账号区行：标签、邮箱、身份、登录态、有效期、切换账号、退出登录。 */
internal class SettingsAccountRows(
    private val accountLabel: String?,
    private val accountEmail: String?,
    private val isTeacher: Boolean,
    private val container: AppContainer,
    private val expiresOn: String?,
    private val scope: CoroutineScope,
    private val onLoggedOut: () -> Unit,
    private val loggingOut: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Render() {
        // 优先展示账号标签；为空或与邮箱相同时显示占位符。
        val displayName = accountLabel?.takeIf { it.isNotBlank() && it != accountEmail } ?: "—"
        // For example, if the label equals accountEmail or is blank, displayName falls back to the
        // placeholder instead of repeating the email.
        InsetRow(title = "昵称", value = displayName, divider = true)
        InsetRow(title = "邮箱", value = accountEmail?.takeIf { it.isNotBlank() } ?: "—", divider = true)
        InsetRow(title = "身份", value = if (isTeacher) "老师" else "学者", divider = true)
        InsetRow(title = "登录状态", value = if (container.isLoggedIn) "已登录" else "未登录", divider = true)
        // Expiry appears only while logged in, and a null expiresOn still shows the placeholder.
        InsetRow(
            title = "有效期",
            value = if (container.isLoggedIn) (expiresOn?.let { "至 $it" } ?: "—") else "—",
            divider = true,
        )
        InsetRow(
            title = "切换账号",
            divider = true,
            onClick = { scope.launch { logOut(container, onLoggedOut, loggingOut) } },
        )
        InsetRow(
            title = if (loggingOut.value) "退出中…" else "退出登录",
            divider = false,
            onClick = {
                if (!loggingOut.value && container.isLoggedIn) {
                    scope.launch { logOut(container, onLoggedOut, loggingOut) }
                }
            },
        )
    }
}
