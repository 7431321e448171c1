package com.miletor.app.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.miletor.app.host.Backend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test

/** J8: judge, reveal, the four grades (again requeues), summary, exit dialog, empty queue, grades synced. */
class J8ReviewTest : JobTest() {
    private fun answer(v: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(v); rule.waitForIdle(); click("提交")
    }

    /** sync() is dropped while a background round holds the engine's lock, so repeat it until [done]. */
    private fun syncUntil(done: suspend () -> Boolean) = rule.waitUntil(30_000) { sync(); runBlocking { done() } }

    private fun revealAndGrade(grade: String, next: String) { click("显示答案"); click(grade); waitText(next) }

    @Test
    fun reviewRound() {
        val token = signedIn("j8")
        Backend.createWords(token, linkedMapOf("apple" to "苹果", "banana" to "香蕉", "cherry" to "樱桃"))
        syncUntil { container.local.localWordCount() == 3 }
        click("复习"); click("开始复习", substring = true)
        waitText("1 / 3")
        // Local cards: pickQuizType's blank literals give quizType "", so the prompt is blank and the
        // field asks for English; the server judges a "" quiz against the meaning.
        waitText("输入英文…")
        answer("香蕉"); waitText("✗ 再想想（还能再试一次）"); check(has("直接看答案"))
        answer("苹果"); waitText("✓ 答对了"); waitText("apple")
        click("忘了"); waitText("2 / 4") // "again" puts apple back at the end
        click("退出复习"); waitText("退出复习？"); click("继续复习")
        check(!has("退出复习？") && has("2 / 4"))
        revealAndGrade("模糊", "3 / 4")
        revealAndGrade("记得", "4 / 4")
        revealAndGrade("太简单", "本轮完成")
        check(has("作答 4 题") && has("正确率 75%"))
        val local = runBlocking { container.local.allWords() }.associate { it.lemma to it.stage }
        syncUntil { container.local.pendingLogCount() == 0 }
        val server = Backend.words(token)
        check(local.keys == server.keys && local.all { (l, s) -> server[l]!!["stage"]!!.jsonPrimitive.content == "$s" }) { "$local / $server" }
        check(local["apple"]!! > local["banana"]!!) { "$local" }
        val hist = Backend.call("GET", "words/${server["apple"]!!["id"]!!.jsonPrimitive.content}", token = token)
            .jsonObject["reviewHistory"]!!.jsonArray.map { it.jsonObject["grade"]!!.jsonPrimitive.content }
        check(hist == listOf("again", "easy")) { "$hist" }
        click("再来一轮"); waitText("今天没有待复习的词")
    }
}
