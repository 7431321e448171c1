/*
 * Builds the sign-in screen, where one form serves three modes: log in, register and reset
 * password. All form values live in remembered MutableState objects, which are handed to
 * AuthScreenColumnContent for the fields and to submitAuth for the request, so writes from either
 * side show up on the next recomposition. Pressing the main button runs validate first; only a
 * clean result launches submitAuth in the composition's coroutine scope. sendVerificationCode sets
 * a cooldown, and the LaunchedEffect here lowers it by one each second.
 */
package com.miletor.app.ui.pages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.miletor.app.data.ApiException
import com.miletor.app.data.AppContainer
import com.miletor.app.data.redactServerInfo
import com.miletor.app.ui.components.ErrorBar
import com.miletor.app.ui.components.InfoBar
import com.miletor.app.ui.components.PrimaryButton
import com.miletor.app.ui.components.SectionCard
import com.miletor.app.ui.theme.Palette

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 三种模式：登录 / 注册 / 忘记密码。 */
internal enum class AuthMode(val label: String) {
    /**
     * Each label is used both as the tab text and as the main button text for that mode.
     */
    LOGIN("登录"),
    REGISTER("注册"),
    RESET("忘记密码"),
}

/**
 * Seconds put into the countdown after a code is sent successfully; the LaunchedEffect in
 * AuthScreen lowers it one step per second.
 */
private const val CODE_COOLDOWN_SEC = 60

// 发送验证码时的用途
private const val PURPOSE_REGISTER = "REGISTER"
/**
 * Any mode other than REGISTER sends this purpose, so sending a code while in LOGIN would ask for
 * a reset code.
 */
private const val PURPOSE_RESET = "RESET"

private val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")

/**
 * Spaces around the address are ignored by this check, because only the trimmed text is matched.
 */
internal fun emailError(email: String): String? {
    if (email.isBlank()) return "请填写邮箱"
    if (!EMAIL_RE.matches(email.trim())) return "邮箱格式不正确，例如 123456@qq.com"
    return null
}

/**
 * The password is not trimmed, and checks run in a fixed order: empty, then length, then content.
 * "12345678" fails only the letter rule. isLetter also counts non-Latin letters such as Chinese
 * characters.
 */
private fun passwordError(password: String): String? {
    if (password.isEmpty()) return "请填写密码"
    if (password.length < 8 || password.length > 64) return "密码需为 8–64 位"
    val hasLetter = password.any { it.isLetter() }
    val hasDigit = password.any { it.isDigit() }
    if (!hasLetter || !hasDigit) return "密码需同时包含字母与数字"
    return null
}

/**
 * The digit check comes before the length check, so "12a" reports non-digits rather than a wrong
 * length; isDigit also accepts non-ASCII digits.
 */
private fun codeError(code: String): String? {
    val ct = code.trim()
    if (ct.isEmpty()) return "请填写验证码"
    if (!ct.all { it.isDigit() }) return "验证码应为数字"
    if (ct.length != 6) return "验证码应为 6 位数字"
    return null
}

/** 把异常转成可展示的文案，服务器信息会被隐去。 */
internal fun errorText(t: Throwable) = when (t) {
    is ApiException -> t.message
    is IOException -> "连不上服务器：" + redactServerInfo(t.message)
    else -> t.message?.let { redactServerInfo(it) } ?: "操作失败，请重试"
}

/**
 * 认证页。登录 / 注册 / 忘记密码三种模式合一，主按钮在条件满足前置灰。
 */
@Composable
fun AuthScreen(container: AppContainer, onAuthed: () -> Unit) {
    // Each value is kept as a MutableState object so AuthScreenColumnContent and submitAuth can read and
    // write it directly. The delegated vars are for local use.
    val modeState = remember { mutableStateOf(AuthMode.LOGIN) }
    // A delegated var so that tab clicks can write the mode straight back into modeState.
    var mode by modeState
    val emailState = remember { mutableStateOf("") }
    val email by emailState
    val passwordState = remember { mutableStateOf("") }
    val password by passwordState
    val confirmPasswordState = remember { mutableStateOf("") }
    val confirmPassword by confirmPasswordState
    val nicknameState = remember { mutableStateOf("") }
    // Nickname and role are never read here; they are only passed to the form content and to
    // submitAuth.
    val codeState = remember { mutableStateOf("") }
    val code by codeState
    val roleState = remember { mutableStateOf("student") }
    val pwdVisibleState = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val infoState = remember { mutableStateOf<String?>(null) }
    var info by infoState
    val infoIsWarnState = remember { mutableStateOf(false) }
    val infoIsWarn by infoIsWarnState
    // 验证码发送后 60s 倒计时
    val countdownState = remember { mutableStateOf(0) }
    // Stays above zero while the cooldown runs; reset success sets it back to 0.
    var countdown by countdownState

    val scope = rememberCoroutineScope()

    // Keyed on countdown, so each decrement restarts the effect for the next step, for example 60
    // to 59 to … 0, and it then stops. A direct write to 0 cancels any pending delay.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // Only checks that the fields are filled in; format rules are enforced by validate when the
    // button is pressed. Reset needs no password confirmation here.
    val canSubmit = !loading && when (mode) {
        AuthMode.LOGIN -> email.isNotBlank() && password.isNotEmpty()
        AuthMode.REGISTER -> email.isNotBlank() && code.isNotBlank() && password.isNotEmpty() && confirmPassword.isNotEmpty()
        AuthMode.RESET -> email.isNotBlank() && code.isNotBlank() && password.isNotEmpty()
    }

    // imePadding with verticalScroll lets the form scroll above the soft keyboard.
    Column(
        modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(30.dp))
        Text("词忆", color = Palette.text, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text("邮箱账号登录，词库和复习进度跟着账号走", color = Palette.muted, fontSize = 14.sp)

        Spacer(Modifier.height(20.dp))

        // 模式 Tab（登录 ｜ 注册 ｜ 忘记密码）
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs cannot be clicked while a request is in flight. Switching clears error and info
            // but keeps every typed field.
            AuthMode.entries.forEach { m ->
                val active = m == mode
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(38.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (active) Palette.primary.copy(alpha = 0.16f) else Palette.surface1)
                        .border(1.dp, if (active) Palette.primary else Palette.border, RoundedCornerShape(10.dp))
                        .clickable(enabled = !loading) {
                            mode = m
                            error = null
                            info = null
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        m.label,
                        color = if (active) Palette.primary else Palette.muted,
                        fontSize = 14.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))

        // AuthScreenColumnContent returns a composable lambda, and the trailing () calls it inside
        // the card. It gets state objects, not values, so its edits reach this screen.
        SectionCard(content = { AuthScreenColumnContent(
            modeState,
            emailState,
            scope,
            container,
            codeState,
            countdownState,
            loadingState,
            errorState,
            infoState,
            infoIsWarnState,
            passwordState,
            pwdVisibleState,
            confirmPasswordState,
            nicknameState,
            roleState
        )() })

        Spacer(Modifier.height(12.dp))

        // 提示信息：警告色或成功色
        info?.let {
            // Warning colour when infoIsWarn is set, otherwise success colour.
            InfoBar(it, if (infoIsWarn) Palette.warning else Palette.success)
            Spacer(Modifier.height(10.dp))
        }
        if (error != null) {
            ErrorBar(error!!)
            Spacer(Modifier.height(10.dp))
        }

        // 提交说明（说明何时可点击）
        val hint = if (!canSubmit && !loading) {
            // Names the first empty field, in the same order canSubmit checks them, so the hint
            // explains why the button is grey.
            when (mode) {
                AuthMode.LOGIN -> when {
                    email.isBlank() -> "请填写邮箱"
                    password.isEmpty() -> "请填写密码"
                    else -> null
                }
                AuthMode.REGISTER -> when {
                    email.isBlank() -> "请填写邮箱"
                    code.isBlank() -> "请填写邮箱验证码"
                    password.isEmpty() -> "请设置密码"
                    confirmPassword.isEmpty() -> "请再次输入密码以确认"
                    else -> null
                }
                AuthMode.RESET -> when {
                    email.isBlank() -> "请填写邮箱"
                    code.isBlank() -> "请填写邮箱验证码"
                    password.isEmpty() -> "请设置新密码"
                    else -> null
                }
            }
        } else null
        // Hidden while an error is shown, so only one message appears above the button.
        if (hint != null && error == null) {
            Text(
                "💡 $hint",
                color = Palette.muted,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        PrimaryButton(
            text = if (loading) "请稍候…" else mode.label,
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // A failed check shows its message and sends nothing.
            val v = validate(mode, email, password, confirmPassword, code)
            if (v != null) {
                error = v
                return@PrimaryButton
            }
            // The scope belongs to this composition, so leaving the screen cancels the request.
            scope.launch {
                submitAuth(
                    loadingState, errorState, container, modeState, emailState, passwordState,
                    confirmPasswordState, codeState, nicknameState, roleState, onAuthed,
                    infoIsWarnState, infoState, countdownState,
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        Text(
            when (mode) {
                AuthMode.LOGIN -> "还没有账号？切到上面的「注册」。"
                AuthMode.REGISTER -> "已有账号？切到上面的「登录」。"
                AuthMode.RESET -> "重置后需用新密码重新登录。"
            },
            color = Palette.faint,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Returns the first failing message in this order: email, code (not in login), password, then
 * matching confirmation. For example, registering with a valid email, code "123456" and password
 * "abc" stops at "密码需为 8–64 位".
 */
internal fun validate(
    mode: AuthMode,
    email: String,
    password: String,
    confirmPassword: String,
    code: String,
): String? {
    emailError(email)?.let { return it }
    // Login has no code field to check.
    if (mode != AuthMode.LOGIN) codeError(code)?.let { return it }
    passwordError(password)?.let { return it }
    // Only registration compares the confirmation; reset has no confirm check.
    if (mode == AuthMode.REGISTER && password != confirmPassword) return "两次输入的密码不一致"
    return null
}

/** 登录 / 注册 / 重置密码；重置成功后提示并切回登录。 */
private suspend fun submitAuth(
    loading: MutableState<Boolean>, error: MutableState<String?>, container: AppContainer,
    mode: MutableState<AuthMode>, email: MutableState<String>, password: MutableState<String>,
    confirmPassword: MutableState<String>, code: MutableState<String>, nickname: MutableState<String>,
    role: MutableState<String>, onAuthed: () -> Unit, infoIsWarn: MutableState<Boolean>,
    info: MutableState<String?>, countdown: MutableState<Int>,
) {
    // Setting loading disables the button and the tabs until the finally block clears it.
    loading.value = true
    error.value = null
    info.value = null
    try {
        // The mode is read when the request starts, not when the button was pressed; the tabs are
        // locked by then.
        when (mode.value) {
            AuthMode.LOGIN -> container.auth.login(email.value, password.value)
            AuthMode.REGISTER -> container.auth.register(
                email.value, password.value, confirmPassword.value, code.value, nickname.value, role.value,
            )
            AuthMode.RESET -> {
                val r = container.auth.resetPassword(email.value, code.value, password.value)
                // A hint from the server, if present, replaces the default success text.
                info.value = r.hint ?: "密码已重置，请用新密码登录"
                infoIsWarn.value = false
                // Clears any running code cooldown, since the code has been used.
                countdown.value = 0
                // Switches to login with the email and new password still filled in; the return
                // skips onAuthed, but finally still clears loading.
                mode.value = AuthMode.LOGIN
                return
            }
        }
        // Reached only when login or register finishes without throwing.
        onAuthed()
    } catch (t: Throwable) {
        // Cancellation is rethrown so a cancelled scope ends quietly instead of showing an error
        // message.
        if (t is CancellationException) throw t
        error.value = errorText(t)
    } finally {
        loading.value = false
    }
}

/** 发送邮箱验证码，开始 60s 冷却，并显示服务器给的提示（debug 时用警告色）。 */
internal suspend fun sendVerificationCode(
    busy: MutableState<Boolean>, error: MutableState<String?>, hint: MutableState<String?>,
    mode: MutableState<AuthMode>, container: AppContainer, email: MutableState<String>,
    hintIsDebug: MutableState<Boolean>, cooldown: MutableState<Int>,
) {
    // Uses its own busy flag, separate from loading, and clears only the error; an older hint
    // stays until it is replaced.
    busy.value = true
    error.value = null
    try {
        val purpose = if (mode.value == AuthMode.REGISTER) PURPOSE_REGISTER else PURPOSE_RESET
        val r = container.auth.sendCode(email.value, purpose)
        // The cooldown starts only after a successful send, so a failed request can be retried at
        // once.
        cooldown.value = CODE_COOLDOWN_SEC
        hint.value = r.hint ?: "验证码已发送"
        // Copies the server's debug flag into the state that picks the hint colour.
        hintIsDebug.value = r.debug
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        error.value = errorText(t)
    } finally {
        busy.value = false
    }
}
