package com.miletor.app.jobs

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.miletor.app.MainActivity
import com.miletor.app.MiletorApp
import com.miletor.app.data.AppContainer
import com.miletor.app.host.Backend
import com.miletor.app.host.StubbedRunner
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Base of the job tests: the real MiletorApp and MainActivity (Robolectric is the host) against the
 * stubs/ server, with the device online; screens are driven by their labels.
 */
@RunWith(StubbedRunner::class)
abstract class JobTest {
    /** The screens' coroutine context; a test whose screen touches the main thread after a call sets Main. */
    open val effectContext: CoroutineContext get() = EmptyCoroutineContext

    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule(MainActivity::class.java, effectContext)

    val container: AppContainer get() = MiletorApp.from(rule.activity.application).container

    @Before
    fun online() = setOnline(true)

    fun setOnline(on: Boolean) {
        val cm = rule.activity.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** A new e-mail address per call, so each test has its own accounts on the shared server. */
    fun newEmail(tag: String) = "$tag-${System.nanoTime()}@test.io"

    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        rule.waitUntil(timeoutMs) { has(text, substring) }

    /** The last node showing [text] (a button comes after a tab or title with the same label). */
    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        waitText(text, substring)
        return rule.onAllNodesWithText(text, substring).let { it[it.fetchSemanticsNodes().size - 1] }
    }

    fun click(text: String, substring: Boolean = false) {
        node(text, substring).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /** Types into the text field that shows [label] (its label or placeholder). */
    fun type(label: String, value: String) {
        rule.waitUntil(15_000) {
            rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
            .apply { runCatching { performScrollTo() } }.performTextReplacement(value)
        rule.waitForIdle()
    }

    /** Logs in through the auth screen and waits for the dashboard. */
    fun login(email: String, password: String) {
        type("you@example.com", email)
        type("密码", password)
        click("登录")
        waitText("看板")
    }

    /** An account made on the server (as another client), then logged in here. Returns its token. */
    fun signedIn(tag: String, role: String = "student", password: String = "passw0rd1"): String {
        val email = newEmail(tag)
        val token = Backend.register(email, password, role)
        login(email, password)
        return token
    }

    /** One sync round of the app's own engine. */
    fun sync() = runBlocking { container.sync.syncNow("test") }
}
