package com.miletor.app.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.miletor.app.host.Backend
import org.junit.Test

/** The 6-digit code from the server's hint the auth screen shows after 获取验证码. */
internal fun JobTest.codeFromHint(): String {
    val re = Regex("""Text = '\[(\d{6})]'""")
    var code: String? = null
    rule.waitUntil(15_000) {
        code = re.find(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))?.groupValues?.get(1)
        code != null
    }
    return code!!
}

/** The server's auth/me reply for [token], as text. */
internal fun authMe(token: String): String = runCatching { Backend.call("GET", "auth/me", token = token).toString() }
    .getOrElse { it.message.orEmpty() }

/** Types into the [i]-th text field of the screen (a filled password field shows no label to find it by). */
internal fun JobTest.typeAt(i: Int, value: String) {
    rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(value)
    rule.waitForIdle()
}

/** J2: 获取验证码 then 注册 creates a student or a teacher; a mismatched confirmation sends nothing. */
class J2RegisterTest : JobTest() {
    private fun fillRegister(email: String, confirm: String) {
        click("注册")
        type("you@example.com", email)
        click("获取验证码")
        type("验证码", codeFromHint())
        type("设置新密码", "passw0rd1")
        type("第二次输入确认", confirm)
    }

    private fun role(email: String) = Regex(""""role":"(\w+)"""").find(authMe(Backend.login(email, "passw0rd1")))!!.groupValues[1]

    @Test
    fun register() {
        val student = newEmail("j2s")
        fillRegister(student, "passw0rd2")
        click("注册")
        waitText("两次输入的密码不一致")
        check(runCatching { Backend.login(student, "passw0rd1") }.isFailure) { "the form sent the mismatch" }
        typeAt(3, "passw0rd1") // the confirmation field
        click("注册")
        waitText("看板")
        check(!has("词块")) { "a student has no word packs tab" }
        check(role(student) == "student")

        click("设置")
        click("退出登录")
        val teacher = newEmail("j2t")
        fillRegister(teacher, "passw0rd1")
        click("老师")
        click("注册")
        waitText("看板")
        waitText("词块")
        check(role(teacher) == "teacher")
    }
}
