package com.miletor.app.jobs

import com.miletor.app.data.TokenStore
import com.miletor.app.host.Backend
import org.junit.Test

/** J3: a wrong password shows the server's error, the right one opens the dashboard; 退出登录 ends the session. */
class J3LoginLogoutTest : JobTest() {
    @Test
    fun loginLogout() {
        val email = newEmail("j3")
        Backend.register(email, "passw0rd1")
        type("you@example.com", email)
        type("密码", "wrongpass1")
        click("登录")
        waitText("邮箱或密码错误")
        check(!has("看板"))
        typeAt(1, "passw0rd1") // the password field
        click("登录")
        waitText("看板")
        val token = container.tokenStore.userToken!!
        check(""""user"""" in authMe(token))

        click("设置")
        click("退出登录")
        waitText("忘记密码")
        check("UNAUTHORIZED" in authMe(token)) { "the server still takes the token" }
        check(!TokenStore(rule.activity).isLoggedIn)
        rule.activityRule.scenario.recreate()
        waitText("忘记密码")
        check(!has("看板") && !has("设置"))
    }
}
