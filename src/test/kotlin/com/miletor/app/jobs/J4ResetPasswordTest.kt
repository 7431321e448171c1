package com.miletor.app.jobs

import com.miletor.app.host.Backend
import org.junit.Test

/** J4: 忘记密码 with the emailed code sets a new password; the old one then fails, the new one logs in. */
class J4ResetPasswordTest : JobTest() {
    @Test
    fun resetPassword() {
        val email = newEmail("j4")
        Backend.register(email, "oldpassw0rd")
        click("忘记密码")
        type("you@example.com", email)
        click("获取验证码")
        type("验证码", codeFromHint())
        type("设置新密码", "newpassw0rd")
        click("忘记密码")
        waitText("密码已重置，请用新密码登录")
        check(runCatching { Backend.login(email, "oldpassw0rd") }.isFailure) { "the old password still works" }
        click("登录")
        waitText("看板")
    }
}
