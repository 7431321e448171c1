/*
 * Decides whether to offer an app update by comparing the built-in version with the server's
 * version payload. check fetches and normalises that payload into an Available, Latest or Failed
 * result, using isServerVersionNewer and compareVersionNames. dismiss and snooze store the user's
 * choices in TokenStore, and evaluatePrompt reads them back through evaluateUpdatePrompt. A
 * version below the server's minimum supported version is marked mandatory, and mandatory prompts
 * ignore snooze and dismissal.
 */
package com.miletor.app.data

import com.miletor.app.data.remote.Api
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 应用内更新：当前版本与服务端 `android.version` 比较。
 */
class UpdateRepository(
    private val tokenStore: TokenStore,
    private val api: () -> Api,
) {
    val currentVersionName: String get() = "1.5.0"
    val currentVersionCode: Int get() = 25

    /**
     * A blank version never counts as dismissed, so an empty stored value cannot match it.
     */
    fun isDismissed(latestVersion: String): Boolean {
        if (latestVersion.isBlank()) return false
        return tokenStore.updateDismissedVersion == latestVersion
    }

    fun dismiss(info: UpdateInfo) {
        tokenStore.updateDismissedVersion = info.latestVersion
    }

    fun snooze(info: UpdateInfo, days: Int = 7) {
        // Days are multiplied as Long milliseconds, so 7 days gives now plus 604,800,000 ms
        // without Int overflow.
        tokenStore.updateSnoozeUntil = System.currentTimeMillis() + days * 86_400_000L
    }

    /**
     * Passes currentVersionName into the top-level rule, so the mandatory check uses the built-in
     * version rather than that function's default.
     */
    fun evaluatePrompt(info: UpdateInfo, nowMs: Long = System.currentTimeMillis()): UpdatePromptDecision =
        evaluateUpdatePrompt(
            info = info,
            localVersion = currentVersionName,
            dismissedVersion = tokenStore.updateDismissedVersion,
            snoozeUntil = tokenStore.updateSnoozeUntil,
            nowMs = nowMs,
        )

    /**
     * Runs on the IO dispatcher because it makes a network call and unwraps the response.
     */
    suspend fun check(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val payload = unwrap(api().version())
            val android = payload.android
            val latest = android.version.trim()
            // An empty server version is treated as "up to date" rather than as an error.
            if (latest.isEmpty()) return@withContext UpdateCheckResult.Latest

            // A versionCode of zero or below is discarded, so the comparison falls back to version
            // names.
            val latestCode = android.versionCode?.takeIf { it > 0 }
            val serverAhead = isServerVersionNewer(
                serverVersion = latest,
                serverVersionCode = latestCode,
                localVersion = currentVersionName,
                localVersionCode = currentVersionCode,
            )
            val minSupported = payload.minSupported.android.trim().takeIf { it.isNotEmpty() }
            // Being below the minimum makes the result Available even when the server is not
            // ahead, and that same flag becomes isMandatory.
            val belowMin = minSupported != null && compareVersionNames(currentVersionName, minSupported) < 0
            if (!serverAhead && !belowMin) return@withContext UpdateCheckResult.Latest

            val notes = android.notes?.trim()?.takeIf { it.isNotBlank() }
            val url = android.url.trim().takeIf { it.isNotEmpty() } ?: FALLBACK_DOWNLOAD_URL
            val sha = android.sha256?.trim()?.takeIf { it.isNotBlank() }
            // The Android-specific date wins, then the payload's publishedAt, then releasedAt.
            val publishedAt = android.publishedAt ?: payload.publishedAt ?: payload.releasedAt
            UpdateCheckResult.Available(
                UpdateInfo(
                    latestVersion = latest,
                    latestVersionCode = latestCode,
                    notes = notes,
                    url = url,
                    size = android.size,
                    sha256 = sha,
                    publishedAt = publishedAt,
                    minSupported = minSupported,
                    isMandatory = belowMin,
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of reporting a
            // failed check.
            throw e
        } catch (t: Exception) {
            UpdateCheckResult.Failed(t.displayError("检查更新失败，请检查网络"))
        }
    }

    companion object {
        private const val FALLBACK_DOWNLOAD_URL = "https://releases.example/app/releases"
    }
}

/** 数字版本号比较：1.10.0 > 1.9.9 */
fun compareVersionNames(a: String, b: String): Int {
    // Compares numbers segment by segment, and missing segments count as 0, so "1.5" equals
    // "1.5.0" and "1.10.0" beats "1.9.9" because 10 > 9.
    val pa = versionNumberParts(a)
    val pb = versionNumberParts(b)
    val n = maxOf(pa.size, pb.size)
    for (i in 0 until n) {
        val va = pa.getOrElse(i) { 0 }
        val vb = pb.getOrElse(i) { 0 }
        if (va != vb) return if (va > vb) 1 else -1
    }
    return 0
}

/**
 * Keeps only the leading digits of each segment and drops segments without them, so "v1.5.0-beta2"
 * yields [1, 5, 0].
 */
private fun versionNumberParts(version: String): List<Int> =
    version.trim().removePrefix("v").removePrefix("V")
        .split('.', '-', '_', '+', ' ')
        .mapNotNull { seg -> Regex("^\\d+").find(seg)?.value?.toIntOrNull() }

/** 优先按 versionCode 判定；缺失时退回 versionName 比较。 */
fun isServerVersionNewer(
    serverVersion: String,
    serverVersionCode: Int?,
    localVersion: String,
    localVersionCode: Int,
): Boolean {
    // A positive code decides the result on its own, so server code 26 against local 25 is newer
    // whatever the names say.
    val serverCode = serverVersionCode?.takeIf { it > 0 }
    if (serverCode != null) {
        return serverCode > localVersionCode
    }
    return compareVersionNames(serverVersion, localVersion) > 0
}

fun evaluateUpdatePrompt(
    info: UpdateInfo?,
    localVersion: String = "1.5.0",
    dismissedVersion: String?,
    snoozeUntil: Long?,
    nowMs: Long = System.currentTimeMillis(),
): UpdatePromptDecision {
    if (info == null) return UpdatePromptDecision.NoPrompt
    val minSupported = info.minSupported
    // The minimum-version check runs before the snooze and dismissal checks, so an unsupported
    // local version always prompts as mandatory.
    if (!minSupported.isNullOrBlank() && compareVersionNames(localVersion, minSupported) < 0) {
        return UpdatePromptDecision.ShouldPrompt(info.copy(isMandatory = true), true)
    }
    // A snooze is active only while its end time is strictly later than nowMs.
    if (snoozeUntil != null && snoozeUntil > nowMs) {
        return UpdatePromptDecision.NoPrompt
    }
    if (!dismissedVersion.isNullOrBlank() && dismissedVersion == info.latestVersion) {
        return UpdatePromptDecision.NoPrompt
    }
    return UpdatePromptDecision.ShouldPrompt(info, false)
}
