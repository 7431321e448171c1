/*
 * Tests the start-up update prompt against releases set on the shared stub server. The test clock
 * is advanced 3 s after each start or recreate so that the delayed check runs. promptShows turns a
 * timed-out wait into false, which lets a test assert that the prompt is absent. One test checks
 * that 关闭本次 silences only the same version while 一周内不再提示 also silences newer ones. The other
 * checks that a bad checksum blocks installation and that a good download is handed to the
 * installer.
 */
package com.miletor.app.jobs

import android.content.Intent
import com.miletor.app.host.StubbedRunner
import java.io.File
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J12: a newer release on the server opens the update dialog 3 s after start; its choices are kept. */
class J12UpdateTest : JobTest() {
    /**
     * A 300,000-byte payload cycling through values 0 to 252, compared byte for byte with the file
     * the installer receives.
     */
    private val apk = ByteArray(300_000) { (it % 253).toByte() }

    /** The server is shared by the JVM: leave it offering nothing newer than this app's 1.5.0. */
    @After
    fun noNewerRelease() = StubbedRunner.server.setRelease("1.5.0", 25, "", ByteArray(0))

    private fun release(version: String, code: Int, sha: String? = null) =
        StubbedRunner.server.setRelease(version, code, "修复若干问题", apk, sha)

    /** A restart of the screen: the check runs again 3 s after it starts. */
    private fun restart() {
        rule.activityRule.scenario.recreate()
        rule.mainClock.advanceTimeBy(3_000)
    }

    /**
     * Returns false instead of throwing when the text does not appear within timeoutMs. Negative
     * checks pass 3,000 ms to keep them short.
     */
    private fun promptShows(timeoutMs: Long = 15_000) =
        runCatching { waitText("发现新版本", timeoutMs = timeoutMs) }.isSuccess

    @Test
    fun dismissAndSnoozeAreRemembered() {
        release("9.9.0", 990)
        signedIn("j12a")
        rule.mainClock.advanceTimeBy(3_000)
        check(promptShows()); waitText("最新版本：v9.9.0", substring = true); waitText("修复若干问题")
        click("关闭本次")
        check(!has("发现新版本"))
        restart()
        check(!promptShows(3_000)) { "关闭本次 is kept for this version" }
        release("9.9.1", 991)
        restart()
        check(promptShows()) { "a newer version prompts again" }
        click("一周内不再提示")
        release("9.9.2", 992)
        restart()
        check(!promptShows(3_000)) { "一周内不再提示 holds for any version" }
    }

    @Test
    fun updateDownloadsChecksAndInstalls() {
        // A checksum of 64 zeros does not match the payload, so the download must fail
        // verification and nothing is started.
        release("9.9.0", 990, sha = "0".repeat(64))
        signedIn("j12b")
        rule.mainClock.advanceTimeBy(3_000)
        check(promptShows())
        click("立即更新")
        waitText("安装包校验失败（SHA256 不匹配）")
        val app = shadowOf(rule.activity.application)
        check(app.peekNextStartedActivity() == null) { "a bad file is not installed" }
        release("9.9.0", 990)
        restart()
        check(promptShows())
        click("立即更新")
        rule.waitUntil(15_000) { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        check(intent.action == Intent.ACTION_VIEW && intent.type == "application/vnd.android.package-archive")
        check(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The installed file is looked up under cacheDir/updates by the last segment of the
        // intent's URI.
        val file = File(File(rule.activity.cacheDir, "updates"), intent.data!!.lastPathSegment!!)
        check(file.readBytes().contentEquals(apk)) { "the installer gets the downloaded file" }
    }
}
