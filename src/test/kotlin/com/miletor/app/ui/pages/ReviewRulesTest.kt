package com.miletor.app.ui.pages

import com.miletor.app.data.remote.QueueCounts
import com.miletor.app.data.remote.QueueData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Test

/** The review rules the screens apply: the verdict from a judge reply and the batch-size hint. */
class ReviewRulesTest {
    @Test
    fun verdictStringWinsThenCorrectFlagAndHardGrade() {
        assertEquals(Verdict.PARTIAL, verdictOf(true, "good", "partial"))
        assertEquals(Verdict.WRONG, verdictOf(true, "good", "wrong"))
        assertEquals(Verdict.UNSURE, verdictOf(true, "good", "unknown"))
        // an unrecognised verdict string falls through to the flag and the grade
        assertEquals(Verdict.CORRECT, verdictOf(true, "good", "maybe"))
        assertEquals(Verdict.WRONG, verdictOf(false, "again"))
        assertEquals(Verdict.UNSURE, verdictOf(true, "hard"))
        assertEquals(Verdict.UNSURE, verdictOf(null, "good"))
    }

    @Test
    fun batchHintUsesServerPacingOnlyForTheRequestedLimit() {
        val preview = QueueData("s", pacing = buildJsonObject {
            put("newTotal", 50); put("newInBatch", 18); put("remainingNew", 32); put("dailyNewLimit", 30)
        })
        assertEquals("今日待学 50 · 每天上限 30 · 本次放出 18 后剩 32", batchHint(preview, 20, 20))
        // another limit than the preview was fetched with: estimated against the total
        assertEquals("今日待学 50 · 每天上限 30 · 本次放出 50 后剩 0", batchHint(preview, 100, 20))
        // without a total an "all" limit releases everything
        assertEquals("每天上限 30 · 本次放出全部", batchHint(QueueData("s", pacing = buildJsonObject { put("dailyNewLimit", 30) }), 9999, 20))
        // no pacing at all: the new count of the preview
        assertEquals("今日待复习 7 张", batchHint(QueueData("s", counts = QueueCounts(new = 7)), 20, 20))
    }
}
