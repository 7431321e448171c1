package com.miletor.app.jobs

import org.junit.Test

/** J1: logged out the auth screen shows; logged in the header, bottom bar and dashboard show. */
class J1StartTest : JobTest() {
    @Test
    fun loginGate() {
        listOf("登录", "注册", "忘记密码").forEach { waitText(it) }
        signedIn("j1")
        listOf("词忆", "设置", "看板", "录入", "复习", "查询").forEach { waitText(it) }
        check(!has("词块")) { "a student has no word packs tab" }
        check(!has("忘记密码"))
    }
}
