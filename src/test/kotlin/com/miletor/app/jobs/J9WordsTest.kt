package com.miletor.app.jobs

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.miletor.app.host.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.annotation.Config

/** J9: the pulled list, search, a letter chip, the detail dialog, 删除 with confirmation, synced delete. */
@Config(qualifiers = "h800dp") // room for the three rows under the search box and chips
class J9WordsTest : JobTest() {
    private fun search(v: String) { rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(v); rule.waitForIdle() }

    private fun shows(vararg yes: String, no: String) =
        rule.waitUntil(15_000) { yes.all { has(it) } && !has(no) }

    /** sync() is dropped while a background round holds the engine's lock, so repeat it until [done]. */
    private fun syncUntil(done: suspend () -> Boolean) = rule.waitUntil(30_000) { sync(); runBlocking { done() } }

    @Test
    fun wordList() {
        val token = signedIn("j9")
        Backend.createWords(token, linkedMapOf("apple" to "苹果", "banana" to "香蕉", "avocado" to "牛油果"))
        syncUntil { container.local.localWordCount() == 3 }
        click("查询")
        listOf("apple", "banana", "avocado").forEach { waitText(it) }
        search("香蕉"); shows("banana", no = "apple")
        search(""); shows("apple", "banana", no = "没有匹配的词")
        click("A"); shows("apple", "avocado", no = "banana")
        click("apple"); waitText("词形"); waitText("关闭")
        click("删除"); waitText("删除 “apple”？")
        click("删除"); waitText("avocado")
        // The row is only marked pending_delete; the app's sync deletes it on the server and locally.
        syncUntil { container.local.pendingWordCount() == 0 }
        click("全部"); shows("avocado", "banana", no = "apple")
        val server = Backend.words(token).keys
        check(server == setOf("banana", "avocado")) { "$server" }
    }
}
