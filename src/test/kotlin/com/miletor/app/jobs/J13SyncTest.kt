package com.miletor.app.jobs

import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import com.miletor.app.data.AppContainer
import com.miletor.app.data.TokenStore
import com.miletor.app.data.local.WordsParse
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.data.sync.LinkState
import com.miletor.app.host.Backend
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J13: local creates and grades reach the server and are pulled elsewhere; accounts, offline, address fallback. */
class J13SyncTest : JobTest() {
    private val pw = "passw0rd1"

    /** The lemma as the app stores it (WordsParse keeps its blanked literals, which space the letters). */
    private fun n(word: String) = WordsParse.normalizeLemma(word)

    private fun localLemmas(c: AppContainer = container) =
        runBlocking { c.local.list(null, null, 1, 100).items.map { it.lemma }.toSet() }

    /** Creates [lemma] locally and grades it "good", as the input and review screens do. */
    private fun createAndGrade(lemma: String) = runBlocking {
        container.words.create(listOf(CreateItem(lemma = lemma, meaning = "释义$lemma")))
        val id = container.local.list(null, null, 1, 100).items.first { it.lemma == n(lemma) }.id
        container.review.grade(GradeBody("s-$lemma", id, "meaning", "good"))
    }

    private fun serverStage(token: String, lemma: String) = Backend.words(token)[n(lemma)]?.get("stage")?.jsonPrimitive?.int

    /** Sync rounds until [done]: a round asked for while another runs is dropped (SyncEngine.runSync). */
    private fun syncUntil(c: AppContainer = container, done: () -> Boolean) =
        rule.waitUntil(20_000) { runBlocking { c.sync.syncNow("test") }; done() }

    /** A new install on this device: a context with its own (empty) preferences and database. */
    private fun freshInstall(): AppContainer = AppContainer(object : ContextWrapper(rule.activity.application) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("fresh-$name", mode)
        override fun getDatabasePath(name: String) = super.getDatabasePath("fresh-$name")
    })

    @Test
    fun pushPullAndAccounts() {
        val email = newEmail("j13a")
        val token = Backend.register(email, pw)
        login(email, pw)
        // Offline, once a round has seen it: no round of the app's own (the dashboard's) can swap
        // apple's local id between its creation and its grade.
        setOnline(false)
        syncUntil { container.sync.status.value.link == LinkState.OFFLINE }
        createAndGrade("apple")
        setOnline(true)
        Backend.createWords(token, mapOf("pear" to "梨"))
        syncUntil { (serverStage(token, "apple") ?: 0) > 0 } // the local create and grade reach the server
        syncUntil { localLemmas() == setOf(n("apple"), "pear") } // server words are pulled

        val other = freshInstall()
        runBlocking { other.auth.login(email, pw) }
        syncUntil(other) { localLemmas(other) == setOf(n("apple"), "pear") } // a fresh install pulls the account's words
        check(runBlocking { other.local.list(null, null, 1, 100).items.first { it.lemma == n("apple") }.stage } > 0)
        other.stop(); other.database.close()

        click("设置"); click("退出登录"); waitText("忘记密码")
        val token2 = signedIn("j13b")
        Backend.createWords(token2, mapOf("zebra" to "斑马"))
        syncUntil { localLemmas() == setOf("zebra") } // a second account sees only its own words
    }

    @Test
    fun offlineWorksLocallyAndSyncsOnReturn() {
        val token = signedIn("j13c")
        setOnline(false)
        createAndGrade("kiwi")
        syncUntil { container.sync.status.value.link == LinkState.OFFLINE }
        check(n("kiwi") in localLemmas() && serverStage(token, "kiwi") == null)
        click("查询"); waitText(n("kiwi"))
        setOnline(true)
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        // The app's own callback syncs; a round asked for while another runs is dropped (runSync's
        // tryLock), so the network's return is signalled again until the server has the grade.
        rule.waitUntil(30_000) {
            (serverStage(token, "kiwi") ?: 0) > 0 ||
                false.also { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }; Thread.sleep(2_000) }
        }
    }

    @Test
    fun aFailedPullEndsTheRoundInError() {
        signedIn("j13e")
        syncUntil { container.sync.status.value.link == LinkState.ONLINE }
        Backend.call("POST", "auth/logout", JsonObject(emptyMap()), container.tokenStore.userToken) // the pull now gets UNAUTHORIZED
        syncUntil { container.sync.status.value.link == LinkState.ERROR }
    }

    @Test
    fun deadSavedAddressFallsBackAtStart() {
        signedIn("j13d")
        container.tokenStore.baseUrl = "http://127.0.0.1:9/"
        val restarted = AppContainer(rule.activity.application).apply { start() }
        // The notice flag is set just after the address is reset; the settings screen reads it once.
        rule.waitUntil(15_000) { !restarted.tokenStore.hasCustomBaseUrl && restarted.tokenStore.showAddressFallbackNotice }
        check(container.tokenStore.baseUrl == TokenStore.DEFAULT_BASE)
        // Opened before it is closed: Room's close deadlocks with a query that is still opening it.
        restarted.stop(); restarted.database.openHelper.writableDatabase; restarted.database.close()
        click("设置")
        waitText("已切换到默认服务器", substring = true)
    }
}
