/*
 * Wraps the user API's account calls, running each on the IO dispatcher and passing every response
 * through unwrap, and keeps the local session in tokenStore in step. Login and register store the
 * returned token and user through save, then pass the user id to onAccount. me refreshes the
 * stored email, label and role, and clears the session on an UNAUTHORIZED error. logout clears
 * local state even when the server call fails.
 */
package com.miletor.app.data

import com.miletor.app.data.remote.LoginBody
import com.miletor.app.data.remote.MailCodeBody
import com.miletor.app.data.remote.MailCodeData
import com.miletor.app.data.remote.RegisterBody
import com.miletor.app.data.remote.ResetBody
import com.miletor.app.data.remote.ResetData
import com.miletor.app.data.remote.UserAuthData
import com.miletor.app.data.remote.UserDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository(
    private val tokenStore: TokenStore,
    private val apiProvider: ApiProvider,
    private val onAccount: suspend (Long) -> Unit = {},
    ) {
    val baseUrl: String get() = tokenStore.baseUrl.trimEnd('/')

    fun useBaseUrl(url: String) {
        // The stored value is whatever normalizeBaseUrl returns, not the raw input.
        tokenStore.baseUrl = normalizeBaseUrl(url)
    }

    suspend fun sendCode(email: String, purpose: String): MailCodeData =
        withContext(Dispatchers.IO) {
            unwrap(apiProvider.userApi().sendEmailCode(MailCodeBody(email.trim(), purpose)))
        }

    suspend fun register(
        email: String,
        password: String,
        confirmPassword: String,
        code: String,
        nickname: String?,
        role: String = "student",
    ): UserAuthData =
        withContext(Dispatchers.IO) {
            val data = unwrap(
                apiProvider.userApi().register(
                    RegisterBody(
                        email = email.trim(),
                        password = password,
                        confirmPassword = confirmPassword,
                        code = code.trim(),
                        nickname = nickname?.trim()?.ifBlank { null },
                        role = role.takeIf { it == "teacher" } ?: "student",
                    ),
                ),
            )
            save(data)
            data
        }

    suspend fun login(email: String, password: String): UserAuthData =
        withContext(Dispatchers.IO) {
            val data = unwrap(apiProvider.userApi().login(LoginBody(email.trim(), password)))
            save(data)
            data
        }

    suspend fun resetPassword(email: String, code: String, password: String): ResetData =
        withContext(Dispatchers.IO) {
            unwrap(apiProvider.userApi().resetPassword(ResetBody(email.trim(), code.trim(), password)))
        }

    /** Returns null on failure; clears the local session when unauthorized. */
    suspend fun me(): UserDto? = withContext(Dispatchers.IO) {
        // Failures are caught here, so any network or API error makes me return null instead of
        // throwing.
        val res = runCatching { unwrap(apiProvider.userApi().me()) }
        // Only an ApiException with code UNAUTHORIZED clears the session; other failures leave it
        // intact.
        if (res.exceptionOrNull() is ApiException &&
            (res.exceptionOrNull() as ApiException).code == "UNAUTHORIZED"
        ) {
            tokenStore.clearUser()
        }
        val data = res.getOrNull() ?: return@withContext null
        val user = data.user ?: return@withContext null
        // Email and label overwrite stored values only when non-blank, while role below is always
        // overwritten.
        if (user.email.isNotBlank() && user.email != tokenStore.userEmail) {
            tokenStore.userEmail = user.email
        }
        if (user.display.isNotBlank() && user.display != tokenStore.userLabel) {
            tokenStore.userLabel = user.display
        }
        tokenStore.userRole = user.role
        // onAccount is called only for positive ids, and its errors are swallowed so they cannot
        // fail me.
        if (user.id <= 0L) return@withContext user
        runCatching { onAccount(user.id) }
        user
    }

    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        // Server logout errors are ignored, so the local session is cleared either way.
        runCatching { unwrap(apiProvider.userApi().logout(emptyMap())) }
        tokenStore.clearUser()
    }

    fun isLoggedIn(): Boolean = tokenStore.isLoggedIn

    val accountLabel: String? get() = tokenStore.userLabel

    private suspend fun save(data: UserAuthData) {
        val user = data.user
        // A blank email is stored as null.
        tokenStore.saveUserSession(data.token, user.display, user.email.ifBlank { null }, role = user.role)
        if (user.id > 0) {
            runCatching { onAccount(user.id) }
        }
    }
}
