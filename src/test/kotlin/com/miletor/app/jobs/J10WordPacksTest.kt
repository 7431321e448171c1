package com.miletor.app.jobs

import androidx.test.espresso.Espresso
import com.miletor.app.host.Backend
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import org.junit.Test

/** J10: only a teacher has 词块; a pack is created, filled from the library, text and a table, then archived. */
class J10WordPacksTest : JobTest() {
    // The toasts after adding and archiving need the main thread, where a device runs these coroutines.
    override val effectContext: CoroutineContext get() = Dispatchers.Main

    private fun get(path: String, token: String): JsonArray = Backend.call("GET", path, token = token).jsonObject["items"]!!.jsonArray
    private fun packs(token: String) = get("word-packs", token)
    private fun items(token: String, packId: Long) = get("word-packs/$packId/items", token).associate { it.jsonObject["lemma"]!!.jsonPrimitive.content to it.jsonObject["meaning"]?.jsonPrimitive?.content }

    @Test
    fun teacherBuildsAndArchivesPack() {
        val token = signedIn("j10", role = "teacher")
        Backend.createWords(token, mapOf("apple" to "苹果", "banana" to "香蕉"))
        click("词块"); click("+ 新建词块"); type("词块名称", "Unit 1"); click("创建")
        waitText("0 条"); click("Unit 1"); waitText("暂无单词")
        val packId = packs(token).single().jsonObject["id"]!!.jsonPrimitive.long

        click("+ 批量加词"); waitText("匹配 2 条 · 词库共 2 条")
        click("全选当前页"); waitText("已选 2 条"); click("加入 2 个词")
        rule.waitUntil(15_000) { items(token, packId).keys == setOf("apple", "banana") }
        waitText("已加入")

        click("粘贴文本"); type("每行一个词", "grape 葡萄"); click("加入词块")
        rule.waitUntil(15_000) { "grape" in items(token, packId) }

        // The header row names the columns in the other order; detection maps them.
        click("表格导入"); type("从表格复制后粘贴", "释义\t单词\n猕猴桃\tkiwi")
        waitText("首行是表头（已自动识别）"); waitText("2 单词"); click("加入词块")
        rule.waitUntil(15_000) { items(token, packId)["kiwi"] == "猕猴桃" }

        Espresso.pressBack(); rule.waitForIdle()
        listOf("共 4 条词目", "apple", "苹果").forEach { waitText(it) } // the first rows of the list
        click("归档/删除")
        waitText("暂无词块")
        check(packs(token).isEmpty())
    }
}
