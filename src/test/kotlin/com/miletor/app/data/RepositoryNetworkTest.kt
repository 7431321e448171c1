/*
 * Runs the auth and review repositories through the real network stack under StubbedRunner.
 * Judging falls back to a local rule when the server address is dead, and auth sends a user or
 * device token to the stub backend and drops a session the server rejects. Each test builds its
 * own TokenStore or AppContainer on the Robolectric application context.
 */
package com.miletor.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.JudgeBody
import com.miletor.app.host.Backend
import com.miletor.app.host.StubbedRunner
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The repositories over the real ApiProvider: against the stubs/ server, and with no server at all. */
@RunWith(StubbedRunner::class)
class RepositoryNetworkTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun judgeFallsBackToTheLocalRuleWhenTheServerIsUnreachable() = runBlocking {
        // The connectivity shadow is given an internet capability, so isNetworkAvailable reports
        // true and the repository tries the server first.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val c = AppContainer(ctx)
        // ServerSocket(0) reserves a free port and use closes it at once, leaving an address that
        // refuses connections.
        c.tokenStore.baseUrl = "127.0.0.1:${ServerSocket(0).use { it.localPort }}" // nothing listens there
        assertTrue(c.sync.isNetworkAvailable()) // so the server is really tried first
        c.database.words().upsert(WordEntity(id = 7, lemma = "apple", lemmaNorm = "apple", meaningZh = "苹果；水果"))

        // The padded answer " 苹果 " is judged correct against the stored meaning 苹果；水果, graded good
        // and marked as coming from the local rule.
        val ok = c.review.judge(JudgeBody(7, "word2meaning", " 苹果 "))
        assertEquals(Triple(true, "good", "local"), Triple(ok.correct, ok.grade, ok.source))
        val wrong = c.review.judge(JudgeBody(7, "meaning2word", "banana"))
        assertEquals(false to "again", wrong.correct to wrong.grade)
        assertTrue(!wrong.note.isNullOrBlank())
        // Word 999 is not in the database, so the result is flagged unsure.
        val unknown = c.review.judge(JudgeBody(999, "word2meaning", "x"))
        assertTrue(unknown.unsure)
        c.database.close()
    }

    @Test
    fun sessionTokenTravelsAsBearerAndAStaleOneIsDropped() = runBlocking {
        val ts = TokenStore(ctx)
        val auth = AuthRepository(ts, ApiProvider(ts))
        // nanoTime keeps the email unique, so repeated runs against the same stub backend do not
        // collide.
        val email = "data2-${System.nanoTime()}@test.io"
        val token = Backend.register(email, "passw0rd1", role = "teacher")

        ts.saveUserSession(token, "x") // stored as student; me() refreshes the role from the server
        assertEquals(email, auth.me()?.email)
        assertTrue(ts.isTeacher)
        // without a user token the paired device token is sent instead
        ts.clearUser()
        ts.deviceToken = token
        assertEquals(email, auth.me()?.email)

        ts.deviceToken = null
        ts.saveUserSession("stale-token", "x")
        // A token the server rejects makes me() return null and leaves the store logged out.
        assertNull(auth.me())
        assertFalse(ts.isLoggedIn)
    }
}
