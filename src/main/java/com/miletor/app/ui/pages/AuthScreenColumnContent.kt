/*
 * Renders the form fields of an authentication screen, and the fields change with a shared mode.
 * Login shows email and password. Register and reset add a verification-code row with a send
 * button. Register also adds a confirmation field, a nickname field and a two-choice role picker.
 * Every value lives in a MutableState holder that the caller creates and passes in. The class
 * reads these holders while composing and writes them from input callbacks, so a recomposition
 * always shows their latest values. The send button is the only asynchronous path: it checks the
 * email, then launches sendVerificationCode in the given scope and hands it the shared holders.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miletor.app.data.AppContainer
import com.miletor.app.ui.components.SecondaryButton
import com.miletor.app.ui.components.fieldColors
import com.miletor.app.ui.theme.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The fixed placeholder and label lambdas are top-level values, so each field gets the same
 * instance on every composition. Only the password placeholder depends on state.
 */
private val emailPlaceholder: @Composable () -> Unit = { Text("you@example.com", color = Palette.muted) }

private val codeLabel: @Composable () -> Unit = { Text("验证码") }

private val codePlaceholder: @Composable () -> Unit = { Text("6 位数字", color = Palette.muted) }

private val confirmPasswordPlaceholder: @Composable () -> Unit = { Text("第二次输入确认", color = Palette.muted) }

private val nicknamePlaceholder: @Composable () -> Unit = { Text("昵称", color = Palette.muted) }

/**
 * The lambda reads mode.value when it runs, so the text follows the current mode. LOGIN gets one
 * text, and both REGISTER and RESET get the other.
 */
private fun passwordPlaceholder(mode: MutableState<AuthMode>): @Composable () -> Unit = {
    Text(if (mode.value == AuthMode.LOGIN) "密码" else "设置新密码", color = Palette.muted)
}

// Eye toggle that switches the password fields between plain and masked text.
@Composable
private fun passwordVisibilityIcon(pwdVisible: MutableState<Boolean>): @Composable () -> Unit {
    // The choice happens at composition time, so the icon shows the open eye while text is visible
    // and the crossed eye while it is masked. Both branches flip the same flag.
    return if (pwdVisible.value) {
        {
            IconButton(onClick = { pwdVisible.value = !pwdVisible.value }) {
                Icon(
                    imageVector = Icons.Outlined.Visibility,
                    contentDescription = "隐藏",
                    tint = Palette.muted
                )
            }
        }
    } else {
        {
            IconButton(onClick = { pwdVisible.value = !pwdVisible.value }) {
                Icon(
                    imageVector = Icons.Outlined.VisibilityOff,
                    contentDescription = "显示",
                    tint = Palette.muted
                )
            }
        }
    }
}

/**
 * Form body of the auth screen: title, email, verification code (all modes
 * except login), password, and the register-only fields.
 */
internal class AuthScreenColumnContent(
    private val mode: MutableState<AuthMode>,
    private val email: MutableState<String>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val code: MutableState<String>,
    private val cooldown: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val hint: MutableState<String?>,
    private val hintIsDebug: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val pwdVisible: MutableState<Boolean>,
    private val confirmPassword: MutableState<String>,
    private val nickname: MutableState<String>,
    private val role: MutableState<String>,
) : @Composable () -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed wherever composable
     * content is expected. Calling it runs this body.
     */
    @Composable
    override fun invoke() {
        // The when covers all three AuthMode values, so it needs no else branch.
        val title = when (mode.value) {
            AuthMode.LOGIN -> "登录"
            AuthMode.REGISTER -> "注册新账号"
            AuthMode.RESET -> "重置密码"
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                placeholder = emailPlaceholder,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Next,
                ),
                colors = fieldColors(),
                singleLine = true,
            )
            // Verification code row for register and reset modes.
            if (mode.value != AuthMode.LOGIN) {
                // This block is composed only outside LOGIN, but the code holder keeps its value
                // while the row is hidden.
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Input is reduced to digits and then cut to six. For example, a paste of
                    // "12a3 4567" becomes "1234567" and then "123456".
                    OutlinedTextField(
                        value = code.value,
                        onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6) },
                        modifier = Modifier.weight(1f),
                        label = codeLabel,
                        placeholder = codePlaceholder,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword,
                            imeAction = ImeAction.Next,
                        ),
                        colors = fieldColors(),
                        singleLine = true,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The cooldown label wins over the blank-email label. With cooldown 30 and an
                    // empty email, the button still shows the countdown text.
                    val sendLabel =
                        if (cooldown.value > 0) "${cooldown.value}s 后重发"
                        else if (email.value.isBlank()) "先填邮箱"
                        else "获取验证码"
                    // The button is enabled only when no request is busy, the cooldown is exactly
                    // zero and the email is not blank. The same conditions decide the label shown
                    // above.
                    val sendEnabled = !busy.value && cooldown.value == 0 && email.value.isNotBlank()
                    SecondaryButton(
                        sendLabel,
                        modifier = Modifier.width(120.dp),
                        enabled = sendEnabled,
                        onClick = {
                            val msg = emailError(email.value)
                            if (msg != null) {
                                // When emailError returns a message, it goes into the shared error
                                // holder and no coroutine is launched.
                                error.value = msg
                            } else {
                                // The click handler returns at once. The send runs in the caller's
                                // scope and gets the same holders this form reads, including
                                // cooldown and busy, which drive the label and enabled state.
                                scope.launch {
                                    sendVerificationCode(busy, error, hint, mode, container, email, hintIsDebug, cooldown)
                                }
                            }
                        },
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "点右侧按钮获取 6 位数字验证码，5 分钟内有效",
                    color = Palette.muted, fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(10.dp))
            // The password is stored exactly as typed, with no trimming or filtering, and is
            // masked unless pwdVisible is true.
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = passwordPlaceholder(mode),
                visualTransformation = if (pwdVisible.value) VisualTransformation.None
                else PasswordVisualTransformation(),
                trailingIcon = passwordVisibilityIcon(pwdVisible),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Next,
                ),
                colors = fieldColors(),
                singleLine = true,
            )
            // Register mode only: confirm password, nickname and role picker.
            if (mode.value == AuthMode.REGISTER) {
                Spacer(Modifier.height(10.dp))
                // The confirmation field has no eye icon of its own. It reads the same pwdVisible
                // flag, so the password field's toggle masks or reveals both fields together.
                OutlinedTextField(
                    value = confirmPassword.value,
                    onValueChange = { confirmPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = confirmPasswordPlaceholder,
                    visualTransformation = if (pwdVisible.value) VisualTransformation.None
                    else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Next,
                    ),
                    colors = fieldColors(),
                    singleLine = true,
                )
                Spacer(Modifier.height(10.dp))
                // Nickname input is capped at 32 characters. A 40-character paste keeps only the
                // first 32.
                OutlinedTextField(
                    value = nickname.value,
                    onValueChange = { nickname.value = it.take(32) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = nicknamePlaceholder,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    colors = fieldColors(),
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                Text("我是…", color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Roles are plain strings. If role holds any value other than "student" or
                    // "teacher", neither choice is drawn as selected.
                    val isStudent = role.value == "student"
                    val isTeacher = role.value == "teacher"
                    // The selected choice gets a tinted primary background and a primary border.
                    // The other uses the plain surface and border colours. A tap sets role to this
                    // choice's string.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isStudent) Palette.primary.copy(alpha = 0.16f) else Palette.surface1)
                            .border(
                                1.dp,
                                if (isStudent) Palette.primary else Palette.border,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable { role.value = "student" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "学者 (学生)", color = if (isStudent) Palette.primary else Palette.muted,
                            fontSize = 13.sp,
                            fontWeight = if (isStudent) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                    // This mirrors the student box for the "teacher" value. Tapping either box
                    // replaces the role, so at most one is selected.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(38.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (isTeacher) Palette.primary.copy(alpha = 0.16f) else Palette.surface1)
                            .border(
                                1.dp,
                                if (isTeacher) Palette.primary else Palette.border,
                                RoundedCornerShape(8.dp),
                            )
                            .clickable { role.value = "teacher" },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "老师", color = if (isTeacher) Palette.primary else Palette.muted,
                            fontSize = 13.sp,
                            fontWeight = if (isTeacher) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}
