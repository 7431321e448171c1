package com.miletor.app.jobs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.host.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** J5: with pulled and graded words the dashboard's figures follow the local data; 开始复习 opens the sheet. */
class J5DashboardTest : JobTest() {
    private fun texts(): List<String> = mutableListOf<String>().also { out ->
        fun walk(n: SemanticsNode) { n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }; n.children.forEach(::walk) }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    /** The figure shown right after a row's title. */
    private fun after(title: String) = texts().let { it[it.indexOf(title) + 1] }

    @Test
    fun dashboardFigures() {
        val token = signedIn("j5")
        Backend.createWords(token, mapOf("apple" to "苹果", "banana" to "香蕉", "cherry" to "樱桃", "date" to "枣"))
        // A round asked for while another runs is dropped (SyncEngine.runSync), so sync until the words are here.
        rule.waitUntil(15_000) { sync(); runBlocking { container.local.allWords() }.size == 4 }
        val ids = runBlocking { container.local.allWords() }.associate { it.lemma to it.id }
        // First reviews: easy → interval 3 (stage 2); good and again → interval 1 (stage 1); date stays new.
        runBlocking { listOf("apple" to "easy", "banana" to "good", "cherry" to "again")
            .forEach { (l, g) -> container.review.grade(GradeBody("j5", ids.getValue(l), "word2meaning", g)) } }
        click("录入"); click("看板")
        val want = mapOf("今日队列" to "1", "待复习" to "1", "今日存入量" to "4", "今日复习量" to "3",
            "已掌握" to "0", "历史补录" to "0", "词库总量" to "4", "连续打卡" to "1", "逾期" to "0",
            "阶段 0" to "1", "阶段 1" to "2", "阶段 2" to "1")
        // The queue figures (今日队列, 待复习) arrive after the dashboard's own, so wait for the whole set.
        runCatching { rule.waitUntil(15_000) { has("阶段 2") && want.mapValues { after(it.key) } == want } }
        assertEquals(want, want.mapValues { after(it.key) })
        listOf("今日指标", "掌握情况", "阶段分布").forEach { waitText(it) }
        click("开始复习")
        listOf("复习方向", "复习范围（首字母）", "设为默认").forEach { waitText(it) }
    }
}
