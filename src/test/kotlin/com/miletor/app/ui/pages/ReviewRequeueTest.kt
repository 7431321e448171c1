package com.miletor.app.ui.pages

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.miletor.app.data.AppContainer
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.ReviewCardDto
import com.miletor.app.host.StubbedRunner
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** The review screen's grade step: a wrong grade brings the card back at the end of the round. */
@RunWith(StubbedRunner::class)
class ReviewRequeueTest {
    @Test
    fun wrongGradeRequeuesTheCardAndEveryGradeAdvances() = runBlocking {
        val c = AppContainer(ApplicationProvider.getApplicationContext())
        c.database.words().upsert(WordEntity(id = 7, lemma = "apple", lemmaNorm = "apple", meaningZh = "苹果"))
        c.database.words().upsert(WordEntity(id = 8, lemma = "banana", lemmaNorm = "banana", meaningZh = "香蕉"))
        val card = ReviewCardDto(7, "word2meaning", "苹果", lemma = "apple")
        val other = ReviewCardDto(8, "word2meaning", "香蕉", lemma = "banana")
        val cards = mutableStateListOf(card, other)
        val index = mutableStateOf(0); val answered = mutableStateOf(0); val correct = mutableStateOf(0)
        val revealed = mutableStateOf<RevealData?>(RevealData()); val verdict = mutableStateOf<Verdict?>(Verdict.WRONG)
        suspend fun gradeAs(g: String) = coroutineScope {
            grade(this, cards, mutableStateOf("s1"), mutableStateOf("x"), mutableStateOf(0L), c, answered, correct,
                index, revealed, verdict, mutableStateOf("✗"), mutableStateOf(false), mutableStateOf(2), cards[index.value], g)
        }
        gradeAs("again")
        assertEquals(listOf(card, other, card), cards.toList())
        assertEquals(listOf(1, 1, 0), listOf(index.value, answered.value, correct.value))
        assertEquals(null to null, revealed.value to verdict.value)
        gradeAs("good")
        gradeAs("again") // the requeued card: a second "again" in the same session is not requeued
        assertEquals(3, cards.size)
        assertEquals(listOf(3, 3, 1), listOf(index.value, answered.value, correct.value))
        c.database.close()
    }
}
