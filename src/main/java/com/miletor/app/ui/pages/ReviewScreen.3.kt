package com.miletor.app.ui.pages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.miletor.app.data.AppContainer
import com.miletor.app.data.ReviewSettings
import com.miletor.app.data.displayError
import com.miletor.app.data.remote.QueueCounts
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.ReviewCardDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Loads the review queue, either from the given options (or the prefetched queue)
// or from the saved settings, and falls back to a mixed queue when that one fails.
private fun reviewScreenLoad(
    scope: CoroutineScope,
    options: ReviewSettings?,
    container: AppContainer,
    prefetched: QueueData?,
    loading: MutableState<Boolean>, error: MutableState<String?>, note: MutableState<String?>,
    active: MutableState<ReviewSettings>, prefetchedUsed: MutableState<Boolean>,
    cards: androidx.compose.runtime.snapshots.SnapshotStateList<ReviewCardDto>,
    queueData: MutableState<QueueData?>, sessionId: MutableState<String?>,
    counts: MutableState<QueueCounts?>, index: MutableState<Int>, revealed: MutableState<RevealData?>,
    answer: MutableState<String>, verdict: MutableState<Verdict?>, judgeText: MutableState<String?>,
    judging: MutableState<Boolean>,
    attempts: MutableState<Int>, answered: MutableState<Int>, correct: MutableState<Int>,
    startedAt: MutableState<Long>,
) {
    scope.launch {
        // Resetting error and note keeps messages from an earlier load from lingering.
        loading.value = true; error.value = null; note.value = null
        if (options != null) {
            // The options are saved as last before fetching, so they persist even if the queue
            // request fails.
            active.value = options; container.reviewPrefs.last = options
            // use the prefetched queue once instead of fetching it again
            val prePool = prefetched
            // The prefetched queue is adopted only once per screen state, so a later reload with
            // options fetches a fresh queue.
            if (prePool != null && !prefetchedUsed.value) {
                prefetchedUsed.value = true
                adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer, verdict,
                    judgeText, judging, attempts, answered, correct, startedAt, loading, prePool); return@launch
            }
            val r = runCatching { container.review.queue(options.mode, options.initialsParam, options.newLimit) }
            val d = r.getOrNull()
            // `adopt` is skipped here, so `loading` must be cleared explicitly.
            if (d == null) { error.value = displayError(r.exceptionOrNull() ?: RuntimeException("队列加载失败"), "队列加载失败"); loading.value = false; return@launch }
            adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer, verdict,
                judgeText, judging, attempts, answered, correct, startedAt, loading, d); return@launch
        }
        // No incoming options: prefer the settings persisted on the server, then the
        // device-local last options, then DEFAULT, and set `active` before loading.
        // If that mode's queue fails, fall back to the mixed/all queue.
        val persisted = runCatching { container.settings.loadReviewSettings() }.getOrNull()
        // Settings from the server win outright. Non-server settings are used only when no
        // device-local last options exist.
        val chosen = if (persisted != null && persisted.fromServer) persisted
            else container.reviewPrefs.last ?: persisted ?: ReviewSettings.DEFAULT
        active.value = chosen; container.reviewPrefs.last = chosen
        val res = runCatching { container.review.queue(chosen.mode, chosen.initialsParam, chosen.newLimit) }
        // The error from the chosen-mode attempt is kept so that, if the fallback also fails, the
        // reported cause is the original one.
        val err = res.exceptionOrNull()
        val data = res.getOrNull()
        if (data != null) { adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer,
            verdict, judgeText, judging, attempts, answered, correct,
            startedAt, loading, data); return@launch }
        val wide = runCatching { container.review.queue("mixed", null) }.getOrNull()
        if (wide != null) {
            // After a fallback, `active` and the saved last options become DEFAULT, so the
            // device-local choice no longer holds the options that failed.
            active.value = ReviewSettings.DEFAULT; container.reviewPrefs.last = ReviewSettings.DEFAULT
            note.value = "后端暂不支持所选复习选项，本次已回落为混合 / 全部"
        }
        if (wide == null) {
            error.value = displayError(err ?: RuntimeException("队列加载失败"), "队列加载失败"); loading.value = false; return@launch
        }
        adopt(container, cards, active, queueData, sessionId, counts, index, revealed, answer, verdict, judgeText, judging,
            attempts, answered, correct, startedAt, loading, wide)
    }
}
