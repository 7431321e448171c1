/*
 * Unit tests for the data layer's pure rules, each asserting exact outputs for chosen inputs:
 * envelope unwrapping and user-facing error text, sync pull and merge decisions, retry with
 * backoff, and version comparison. No Android host or network is involved, and retryWithBackoff
 * gets a recording sleep function so its delays are checked without waiting.
 */
package com.miletor.app.data

import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.ApiError
import com.miletor.app.data.remote.Envelope
import com.miletor.app.data.remote.WordDto
import com.miletor.app.data.sync.MergeOutcome
import com.miletor.app.data.sync.PullAction
import com.miletor.app.data.sync.decideMissingLocal
import com.miletor.app.data.sync.decidePull
import com.miletor.app.data.sync.isRetryable
import com.miletor.app.data.sync.mergeRemote
import com.miletor.app.data.sync.retryWithBackoff
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

/** The rules the network jobs rest on: envelopes, error texts, pull decisions, retries, versions. */
class DataRulesTest {
    /**
     * fail throws an AssertionError, which this catch does not take; the extra throw gives the try
     * branch type Nothing, so the whole expression types as ApiException.
     */
    private fun apiError(block: () -> Unit): ApiException =
        try { block(); fail("no ApiException"); throw AssertionError() } catch (e: ApiException) { e }

    @Test
    fun envelopeUnwrapAndErrorTexts() {
        assertEquals(5, unwrap(Envelope(ok = true, data = 5)))
        val e = apiError { unwrap(Envelope<Int>(ok = false, error = ApiError("NOT_FOUND", "没有这个词"))) }
        assertEquals("NOT_FOUND" to "没有这个词", e.code to e.message)
        // A failed envelope without an error falls back to code INTERNAL and message 请求失败.
        val bare = apiError { unwrap(Envelope<Int>(ok = false)) }
        assertEquals("INTERNAL" to "请求失败", bare.code to bare.message)

        assertEquals("没有这个词", e.displayError("x"))
        // A 401 maps to the re-login text, a refused connection to the unreachable-server text,
        // and a timeout is found even when it is only the cause of another exception.
        val http401 = HttpException(Response.error<Any>(401, "".toResponseBody()))
        assertEquals("登录状态失效，请重新登录", humanizeError(http401))
        assertEquals("连不上服务器（地址无法访问）", humanizeError(ConnectException("refused")))
        assertEquals("服务器响应超时，请检查网络", humanizeError(RuntimeException("wrap", SocketTimeoutException())))
        // A server address inside a message becomes 服务器, and an empty message falls back to the
        // given default.
        assertEquals("无法连接 服务器 ，稍后重试", humanizeError(IllegalStateException("无法连接 http://10.0.0.5:8080/api ，稍后重试")))
        assertEquals("保存失败", humanizeError(IllegalStateException(""), "保存失败"))

        // URLs, IPs, domains and bare ports are masked; a clock time stays
        assertEquals("服务器 / 服务器 / 服务器 / 端口 / 12:30", redactServerInfo("https://a.b.com:80/x / 192.168.1.2:8080 / api.example.com / :8080 / 12:30"))
        // A null message yields the generic check-network text.
        assertEquals("请检查网络", redactServerInfo(null))
    }

    @Test
    fun pullDecisionsKeepUnpushedLocalChanges() {
        // With no local row, an incoming word is inserted unless it is tombstoned, in which case
        // it is skipped.
        assertEquals(PullAction.INSERT, decidePull(null, 0, null, tombstoned = false))
        assertEquals(PullAction.SKIP_TOMBSTONE, decidePull(null, 0, null, tombstoned = true))
        assertEquals(PullAction.MERGE_CREATE, decidePull("pending_create", 0, null, false))
        assertEquals(PullAction.KEEP_LOCAL, decidePull("pending_delete", 0, "2030-01-01T00:00:00Z", false))
        // A synced row is replaced even with a local time of Long.MAX_VALUE, so times only matter
        // for pending edits.
        assertEquals(PullAction.REPLACE_LOCAL, decidePull("synced", Long.MAX_VALUE, null, false))
        // t is in epoch milliseconds, and the first server time below is that instant plus 1 ms,
        // so the server is strictly newer and the pending update still wins.
        val t = 1_700_000_000_000L
        // a pending edit is kept over a newer, unreadable or missing server time
        assertEquals(PullAction.KEEP_LOCAL, decidePull("pending_update", t, "2023-11-14T22:13:20.001Z", false))
        assertEquals(PullAction.KEEP_LOCAL, decidePull("pending_update", t, "garbage", false))
        assertEquals(PullAction.KEEP_LOCAL, decidePull("pending_update", t, null, false))
        // A row missing from the server is deleted only when synced; an unpushed create survives.
        assertEquals(PullAction.DELETE_LOCAL, decideMissingLocal("synced"))
        assertEquals(PullAction.KEEP_LOCAL, decideMissingLocal("pending_create"))

        // a local create merged with the server row takes its id, keeps the local meaning when the server's is blank
        val local = WordEntity(id = -3, lemma = "apple", meaningZh = "苹果", localState = "pending_create")
        // Merging the pending create (temp id -3) with server row 42 takes id 42, stores scope 9
        // as userId, keeps 苹果 because the server meaning is empty, and marks the row synced.
        val out = mergeRemote(local, WordDto(id = 42, lemma = "apple", initial = "a", meaningZh = ""), scope = 9, now = 1)
        val row = (out as MergeOutcome.Write).row
        assertEquals(listOf<Any>(42L, 9L, "苹果", "synced"), listOf(row.id, row.userId, row.meaningZh, row.localState))
    }

    @Test
    fun retriesOnlyTransientErrors() = runBlocking {
        // Only I/O failures and the codes INTERNAL, UNAVAILABLE and TIMEOUT count as transient;
        // other codes and other exception types fail at once.
        assertTrue(isRetryable(IOException()))
        listOf("INTERNAL", "UNAVAILABLE", "TIMEOUT").forEach { assertTrue(isRetryable(ApiException(it, ""))) }
        assertFalse(isRetryable(ApiException("NOT_FOUND", "")))
        assertFalse(isRetryable(IllegalStateException()))

        val slept = mutableListOf<Long>()
        var calls = 0
        // Two IOExceptions and then success make three calls, and only the delays 1 and 4 are
        // slept, since nothing is slept after the successful call.
        val r = retryWithBackoff(listOf(1L, 4L, 16L), { slept += it }) { if (++calls < 3) throw IOException() else "done" }
        assertEquals(Triple("done", 3, listOf(1L, 4L)), Triple(r, calls, slept.toList()))

        calls = 0
        // A non-retryable code stops after the first call.
        runCatching { retryWithBackoff(listOf(1L, 4L, 16L), { }) { calls++; throw ApiException("FORBIDDEN", "") } }
        assertEquals(1, calls)
        calls = 0
        // A failure that is always retryable runs once plus once per delay, 1 + 3 = 4 calls, and
        // then rethrows the last exception.
        val last = runCatching { retryWithBackoff(listOf(1L, 4L, 16L), { }) { calls++; throw ApiException("TIMEOUT", "") } }
        assertEquals(4, calls)
        assertEquals("TIMEOUT", (last.exceptionOrNull() as ApiException).code)
    }

    @Test
    fun versionComparison() {
        // Versions compare segment by segment as numbers, so 10 beats 9; a v prefix and an -rc
        // suffix are ignored, and a missing segment equals 0.
        assertTrue(compareVersionNames("1.10.0", "1.9.9") > 0)
        assertEquals(0, compareVersionNames("v1.10.0-rc2", "1.10.0"))
        assertEquals(0, compareVersionNames("1.5", "1.5.0"))
        // a valid versionCode decides alone; without one the names are compared
        assertFalse(isServerVersionNewer("9.0.0", 25, "1.5.0", 25))
        // Server name and code come first, then the installed ones: code 26 above 25 wins despite
        // the lower name.
        assertTrue(isServerVersionNewer("1.0.0", 26, "1.5.0", 25))
        // A code of 0, like null, is treated as absent, so the names decide and 1.5.1 beats 1.5.0.
        assertTrue(isServerVersionNewer("1.5.1", 0, "1.5.0", 25))
        assertFalse(isServerVersionNewer("1.5.0", null, "1.5.0", 25))
    }
}
