/*
 * Drives the 设置 screen end to end against the shared stub server. An account registered over HTTP
 * signs in through the UI, then each row is exercised, and its effect is checked in the app's
 * local store, in its TokenStore and, for review defaults, on the server through Backend.settings.
 * Changes flow both ways: picks made in the UI reach the server by sync, and a value posted to the
 * server by another client is pulled into local settings and shown when the tab is reopened. The
 * update check changes the shared server's release, so a finally block puts it back for later
 * tests.
 */
package com.miletor.app.jobs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.miletor.app.data.TokenStore
import com.miletor.app.host.Backend
import com.miletor.app.host.StubbedRunner
import com.miletor.app.ui.theme.AppThemeState
import com.miletor.app.ui.theme.ThemeMode
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Test

/** J11: account rows, server address, local cache, review defaults, theme and update check in 设置. */
class J11SettingsTest : JobTest() {
    /** A letter of the grid: shown as "B", or "B 3" once the counts are loaded. */
    private fun clickLetter(l: String) = rule.onAllNodes(SemanticsMatcher("letter $l") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == l || it.text.startsWith("$l ") } == true
    })[0].performScrollTo().performClick().also { rule.waitForIdle() }

    /**
     * A missing key reads as an empty string, so a cleared initials filter and an absent one
     * compare equal.
     */
    private fun saved(token: String, key: String): String = Backend.settings(token)[key]?.jsonPrimitive?.content.orEmpty()

    @Test
    fun settingsRows() {
        val email = newEmail("j11")
        val token = Backend.register(email, "passw0rd1")
        login(email, "passw0rd1")
        Backend.createWords(token, mapOf("bread" to "面包", "milk" to "牛奶"))
        // sync() is asked for again on each poll until both server words are stored locally.
        rule.waitUntil(15_000) { sync(); runBlocking { container.local.localWordCount() } == 2 }
        click("设置"); waitText("我的账号")
        listOf(email, email.substringBefore('@')).forEach { waitText(it) }

        type(TokenStore.DEFAULT_BASE, "http://10.0.2.2:9"); click("保存")
        check(container.tokenStore.baseUrl == "http://10.0.2.2:9/"); waitText("自定义服务器")
        click("恢复默认")
        check(container.tokenStore.baseUrl == TokenStore.DEFAULT_BASE && !has("自定义服务器"))

        click("清空本地缓存"); waitText("本地缓存已清空。一下联网就会重新拉取。")
        check(runBlocking { container.local.localWordCount() } == 0)

        click("中→英"); clickLetter("B"); clickLetter("M"); waitText("中→英 · 字母 B,M", substring = true)
        // The local value is lowercase and comma-joined, so picking B then M gives "b,m".
        rule.waitUntil(5_000) { runBlocking { container.local.settingValue("review_initials") } == "b,m" }
        rule.waitUntil(15_000) { sync(); saved(token, "review_initials") == "b,m" }
        check(saved(token, "review_mode") == "meaning2word")
        // Both 清空 and 全选 leave the filter unrestricted, shown as 不限（全部字母）, and the server then
        // holds an empty value.
        click("清空"); waitText("不限（全部字母）"); click("全选"); waitText("不限（全部字母）")
        rule.waitUntil(15_000) { sync(); saved(token, "review_initials") == "" }
        // Changed on the server (another device): the next sync pulls it and 设置 shows it.
        Backend.call("POST", "settings", buildJsonObject { put("review_mode", "word2meaning"); put("review_initials", "k") }, token)
        rule.waitUntil(15_000) { sync(); runBlocking { container.local.settingValue("review_initials") } == "k" }
        click("查询"); click("设置"); waitText("英→中 · 字母 K", substring = true)

        click("暗色"); check(AppThemeState.mode == ThemeMode.DARK && container.tokenStore.themeMode == "dark")
        click("亮色"); check(AppThemeState.mode == ThemeMode.LIGHT)
        click("跟随系统"); check(AppThemeState.mode == ThemeMode.SYSTEM)

        try {
            StubbedRunner.server.setRelease("9.1.0", 910, "notes", byteArrayOf(1, 2, 3))
            click("检查更新"); waitText("发现新版本 9.1.0（当前 1.5.0）")
        } finally {
            // Restores 1.5.0 with no payload even when the check fails, because the server lives
            // for the whole JVM.
            StubbedRunner.server.setRelease("1.5.0", 25, "", byteArrayOf())
        }
    }
}
