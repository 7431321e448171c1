package com.miletor.app.jobs

import com.miletor.app.host.Backend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** J7: direction and letters change the preview; 设为默认 reaches the server on sync; 开始复习 starts with them. */
class J7ReviewOptionsTest : JobTest() {
    @Test
    fun reviewOptions() {
        val token = signedIn("j7")
        Backend.createWords(token, mapOf("apple" to "苹果", "avocado" to "牛油果", "banana" to "香蕉", "cherry" to "樱桃"))
        rule.waitUntil(15_000) { sync(); runBlocking { container.local.allWords() }.size == 4 }
        click("复习")
        waitText("开始复习（4 张）")
        click("50 张")
        click("预览"); waitText("已按当前选项问过服务器：4 张卡")
        click("A")
        waitText("字母 #,B,C", substring = true); waitText("开始复习（2 张）")
        click("英→中")
        click("预览"); waitText("已按当前选项问过服务器：2 张卡")
        click("设为默认"); waitText("已设为默认：英→中", substring = true)
        rule.waitUntil(15_000) { sync(); Backend.settings(token)["review_mode"] != null }
        val s = Backend.settings(token)
        assertEquals("word2meaning", s["review_mode"]!!.jsonPrimitive.content)
        val ini = s["review_initials"]!!.jsonPrimitive.content.split(',')
        check("b" in ini && "a" !in ini) { "$ini" }
        click("开始复习（2 张）")
        waitText("本轮选项：英→中", substring = true); waitText("1 / 2")
    }
}
