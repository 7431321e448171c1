package com.miletor.app.ui.pages

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The checks the auth form runs before it calls container.auth. */
class AuthFormRulesTest {
    private val email = "u@example.com"

    @Test
    fun emailAndCodeAreCheckedAndLoginNeedsNoCode() {
        assertNull(validate(AuthMode.LOGIN, email, "abcd1234", "", ""))
        assertEquals("请填写邮箱", validate(AuthMode.LOGIN, " ", "abcd1234", "", ""))
        assertEquals("邮箱格式不正确，例如 123456@qq.com", validate(AuthMode.LOGIN, "u@example", "abcd1234", "", ""))
        assertEquals("验证码应为 6 位数字", validate(AuthMode.RESET, email, "abcd1234", "", "12345"))
        assertEquals("验证码应为数字", validate(AuthMode.REGISTER, email, "abcd1234", "abcd1234", "12a456"))
        assertNull(validate(AuthMode.RESET, email, "abcd1234", "", "123456"))
    }

    @Test
    fun passwordNeeds8To64WithLettersAndDigitsAndRegisterNeedsConfirmation() {
        assertEquals("密码需为 8–64 位", validate(AuthMode.LOGIN, email, "abc1234", "", ""))
        assertNull(validate(AuthMode.LOGIN, email, "a1".repeat(32), "", ""))
        assertEquals("密码需同时包含字母与数字", validate(AuthMode.LOGIN, email, "abcdefgh", "", ""))
        assertEquals("两次输入的密码不一致", validate(AuthMode.REGISTER, email, "abcd1234", "abcd1235", "123456"))
        assertNull(validate(AuthMode.REGISTER, email, "abcd1234", "abcd1234", "123456"))
    }
}
