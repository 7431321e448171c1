/*
 * Exercises LocalStore against an in-memory Room database: each test drives the store through its
 * public calls, then reads rows back through the store or the DAOs. The user id comes from the
 * mutable user field, which is read on every call, so a test can switch scope midway. The cases
 * cover local creation and the temp-id swap, queue limits, local SRS grading, remote pulls,
 * pending settings, and retargeting and clearing a scope.
 */
package com.miletor.app.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.data.remote.WordDto
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** LocalStore against a real in-memory Room database: create, queue, grade, pull, clear/retarget. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalStoreTest {
    /**
     * allowMainThreadQueries lets runBlocking on the test thread call the DAOs directly, and the
     * After hook closes the database after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private var user = 0L
    /**
     * The lambda reads user on each call, so changing the field moves all later store calls to
     * another scope.
     */
    private val store = LocalStore(db, userIdProvider = { user })
    private val today = "2024-03-10"

    @After fun close() = db.close()

    private fun item(lemma: String, meaning: String = "义", intake: String = "2024-01-01") =
        CreateItem(lemma = lemma, meaning = meaning, intakeDate = intake)
    private fun remote(id: Long, lemma: String, meaning: String = "义") =
        WordDto(id = id, lemma = lemma, initial = lemma.take(1), meaningZh = meaning)

    @Test
    fun createMergesByNormalizedLemmaUnderTempIdsThenTakesServerId() = runBlocking {
        // The blank lemma is dropped, giving 2 created and 0 merged.
        val first = store.createLocal(listOf(item("apple", "苹果"), item("pear"), item("  ")), today, 5L)
        assertEquals(2 to 0, first.created to first.merged)
        // Apple normalises to the existing apple, so it merges and both meanings end up on that
        // row.
        val second = store.createLocal(listOf(item("Apple", "水果")), today, 6L)
        assertEquals(0 to 1, second.created to second.merged)
        val words = store.allWords()
        assertEquals(2, words.size)
        // Until pushed, created words sit under distinct negative temporary ids in pending_create.
        assertTrue(words.all { it.id < 0 && it.localState == "pending_create" })
        assertEquals(2, words.map { it.id }.toSet().size)
        val apple = words.single { it.initial == "a" }
        assertTrue(apple.meaningZh.contains("苹果") && apple.meaningZh.contains("水果"))

        // Grading before the swap leaves a log and a review state on the temp id, which
        // replaceTempId must move to 101 along with the word.
        store.gradeLocally(GradeBody("s", apple.id, "word2meaning", "good"), today, 7L)
        store.replaceTempId(apple.id, 101L, 8L)
        val swapped = store.byId(101L)!!
        assertEquals("synced" to 8L, swapped.localState to swapped.localUpdatedAt)
        assertNull(store.byId(apple.id))
        assertEquals(listOf(101L), store.unsyncedLogs().map { it.wordId })
        assertEquals(store.detail(101L)!!.nextDue, db.reviewStates().byWord(101L)!!.dueDate)
    }

    @Test
    fun queueHonoursNewLimitReviewLimitAndFirstLetters() = runBlocking {
        store.createLocal(listOf(item("apple"), item("avocado"), item("banana"), item("cherry")), today, 1L)
        // Four new words with 2 as the fourth argument queue only two cards, while the counts
        // still report all four as new.
        val all = store.buildQueue("mixed", null, null, 2, today)
        assertEquals(2, all.cards.size)
        assertEquals(4, all.counts.new)
        assertEquals(1, store.buildQueue("mixed", null, 1, null, today).cards.size)
        // The letter filter ignores case here: B selects the word whose initial is b.
        val b = store.buildQueue("mixed", "B", null, null, today)
        assertEquals(listOf(store.allWords().single { it.initial == "b" }.id), b.cards.map { it.wordId })
        // words entered today use up the day's new-word budget
        store.createLocal(listOf(item("date", intake = today)), today, 2L)
        // With the limit of 2 and one slot already taken by today's word, a single card remains.
        assertEquals(1, store.buildQueue("mixed", null, null, 2, today).cards.size)
    }

    @Test
    fun gradeLocallyAppliesSrsKeepsLogAndRequeuesFirstAgainOnly() = runBlocking {
        store.createLocal(listOf(item("apple")), today, 1L)
        val id = store.allWords().single().id
        val g = store.gradeLocally(GradeBody("s1", id, "word2meaning", "good"), today, 10L)
        // The expected stage and due date come from LocalSrs applied to a fresh state, and the
        // result, the review-state row and the word row must all match them.
        val expect = LocalSrs.applyGrade(LocalSrsState(), "good", today)
        assertEquals(expect.stage to expect.dueDate, g.state.stage to g.state.dueDate)
        assertTrue(g.correct && !g.shouldRequeue)
        val st = db.reviewStates().byWord(id)!!
        assertEquals(expect.stage to expect.dueDate, st.stage to st.dueDate)
        assertEquals(expect.dueDate, store.byId(id)!!.dueDate)
        // The stored pace is the starting pace 1.0 updated by one good grade.
        assertEquals(LocalSrs.updatePace(1.0, "good").toString(), store.metaValue("srs_pace"))

        // Of two again grades in one session, only the first asks for the card to be requeued.
        val a1 = store.gradeLocally(GradeBody("s1", id, "word2meaning", "again"), today, 11L)
        val a2 = store.gradeLocally(GradeBody("s1", id, "word2meaning", "again"), today, 12L)
        assertTrue(a1.shouldRequeue && !a1.correct)
        assertFalse(a2.shouldRequeue)
        val logs = store.unsyncedLogs()
        assertEquals(listOf("good", "again", "again"), logs.map { it.grade })
        // Logs stamped 10, 11 and 12 fall in the window, and only the good one counts, giving 1.
        assertEquals(1, db.reviewLogs().correctBetween(0L, 10L, 13L)) // good counts as correct, again does not
        store.markLogSynced(logs.first().id)
        // Marking the first log synced leaves the two again logs pending.
        assertEquals(2, store.pendingBreakdown().logs)
    }

    @Test
    fun remotePullInsertsUpdatesSkipsTombstonesAndRemovesVanishedSynced() = runBlocking {
        val seed = store.applyRemotePull(listOf(remote(1, "keep"), remote(2, "old")), complete = true, now = 1L)
        assertEquals(PullStats(inserted = 2, updated = 0, skipped = 0, removed = 0, total = 2), seed)
        store.createLocal(listOf(item("mine")), today, 2L)
        store.tombstone(lemmaNorm("gone"))

        // With complete = true, keep is updated, fresh inserted, gone skipped for its tombstone,
        // and old (id 2), synced and absent from the list, removed, so each count is 1 of 3.
        val stats = store.applyRemotePull(
            listOf(remote(1, "keep", "新义"), remote(3, "fresh"), remote(4, "gone")), complete = true, now = 3L,
        )
        assertEquals(PullStats(inserted = 1, updated = 1, skipped = 1, removed = 1, total = 3), stats)
        val words = store.allWords().associateBy { it.lemma }
        assertEquals(setOf("keep", "fresh"), words.filterValues { it.localState == "synced" }.keys)
        // The unpushed mine row survives the complete pull.
        assertEquals(1, words.values.count { it.localState == "pending_create" })
        assertEquals("新义", words.getValue("keep").meaningZh)
        // Removing word 2 also deletes its review state.
        assertNull(db.reviewStates().byWord(2L))
    }

    @Test
    fun aLocalSettingStaysPendingAndWinsOverAPullUntilItIsMarkedSynced() = runBlocking {
        store.putSetting("review_mode", "mixed", 1L)
        assertEquals(listOf("review_mode"), store.pendingSettings().map { it.key })
        // The pending local review_mode beats the pulled value, while the other key is applied.
        store.applyRemoteSettings(mapOf("review_mode" to "word2meaning", "review_initials" to "b"), 2L)
        assertEquals("mixed" to "b", store.settingValue("review_mode") to store.settingValue("review_initials"))
        assertEquals(1, store.pendingSettingCount())
        store.markSettingSynced("review_mode")
        // Once marked synced, review_mode is overwritten by the next pull and nothing stays
        // pending.
        store.applyRemoteSettings(mapOf("review_mode" to "word2meaning"), 3L)
        assertEquals("word2meaning" to 0, store.settingValue("review_mode") to store.pendingSettingCount())
    }

    @Test
    fun retargetMovesScopeAndClearWipesOnlyThatScope() = runBlocking {
        user = 5L
        store.createLocal(listOf(item("other")), today, 1L)
        user = 0L
        store.createLocal(listOf(item("apple")), today, 2L)
        store.gradeLocally(GradeBody("s", store.allWords().single().id, "word2meaning", "good"), today, 3L)
        store.putSetting("review_mode", "mixed", 4L)
        // Retargeting moves scope 0's words, logs and settings to scope 7 and leaves scope 0
        // empty; scope 5's word is untouched.
        store.retargetUser(0L, 7L)
        assertTrue(store.allWords().isEmpty())
        user = 7L
        assertEquals(1 to 1, store.allWords().size to store.unsyncedLogs().size)
        assertEquals("mixed", store.settingValue("review_mode"))

        // Clearing scope 7 removes its pending rows and the srs_pace meta, while scope 5 keeps its
        // word.
        store.clearScopeRows(7L)
        assertEquals(PendingBreakdown(0, 0, 0), store.pendingBreakdown())
        assertNull(store.metaValue("srs_pace"))
        user = 5L
        assertEquals(1, store.allWords().size)
    }
}
