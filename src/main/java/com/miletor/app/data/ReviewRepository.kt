/*
 * Serves the review flow on the IO dispatcher, reading and writing the local store first and
 * asking the sync engine to refresh after most operations. Queue building asks the remote API only
 * when the local queue has no cards and the network is up. Judging prefers the remote result and
 * falls back to a local string comparison. Grading stays local and leaves the upload to sync.
 * Reveal asks the API only when the store has nothing for the word.
 */
package com.miletor.app.data

import com.miletor.app.data.local.LocalStore
import com.miletor.app.data.local.todayLocal
import com.miletor.app.data.remote.Api
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.data.remote.GradeData
import com.miletor.app.data.remote.JudgeBody
import com.miletor.app.data.remote.JudgeData
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.WordForms
import com.miletor.app.data.sync.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString

/**
 * 复习聚合入口。
 */
class ReviewRepository(
    private val api: () -> Api,
    private val store: LocalStore,
    private val sync: SyncEngine,
    private val outbox: OutboxStore,
) {

    suspend fun queue(
        mode: String = "mixed",
        initials: String? = null,
        newLimit: Int? = null,
        limit: Int? = null,
    ): QueueData = withContext(Dispatchers.IO) {
        val local = store.buildQueue(
            mode,
            initials,
            limit,
            newLimit,
            todayLocal(),
        )
        // The debounced sync request comes before any return, so every queue call schedules a
        // refresh, even when local cards are served.
        sync.requestSync(reason = "review.queue", debounceMs = SyncEngine.READ_REFRESH_MS)
        if (local.cards.isNotEmpty()) return@withContext local
        // 本地无可渲染卡片且有网络时才回退远端。
        if (!sync.isNetworkAvailable()) return@withContext local

        // Any exception from the API call or unwrap becomes null, which falls through to returning
        // the empty local queue; blank initials and a non-positive newLimit are sent as null.
        runCatching {
            unwrap(
                api().queue(
                    mode = mode,
                    initials = initials?.takeIf { it.isNotBlank() },
                    newLimit = newLimit?.takeIf { it > 0 },
                    limit = limit,
                ),
            )
        }.getOrNull()?.also {
            // A second sync request is made only after a remote queue has been obtained.
            sync.requestSync(reason = "review.queue.remote", debounceMs = SyncEngine.READ_REFRESH_MS)
            return@withContext it
        }

        local
    }

    suspend fun grade(body: GradeBody): GradeData = withContext(Dispatchers.IO) {
        // The grade is recorded with today's local date and the current wall-clock millis, and the
        // local result is returned without waiting for the sync.
        val data = store.gradeLocally(body, todayLocal(), System.currentTimeMillis())
        sync.requestSync(reason = "review.grade")
        data
    }

    suspend fun judge(body: JudgeBody): JudgeData = withContext(Dispatchers.IO) {
        // Being offline and a failed remote call both end in localJudge.
        if (!sync.isNetworkAvailable()) return@withContext localJudge(body)
        runCatching { unwrap(api().judge(body)) }
            .getOrNull()
            ?: localJudge(body)
    }

    suspend fun reveal(wordId: Long): RevealData = withContext(Dispatchers.IO) {
        // There is no fallback here, so if the store misses and the API call or unwrap throws, the
        // exception reaches the caller.
        store.reveal(wordId) ?: unwrap(api().reveal(wordId))
    }

    suspend fun flushOutbox(): Int = withContext(Dispatchers.IO) {
        // The pending log counts before and after the sync are subtracted, and the result is
        // clamped at zero: 5 before and 2 after gives 3, while 2 before and 4 after gives 0.
        val before = sync.status.value.pending.logs
        sync.syncNow(reason = "flush-outbox")
        val after = sync.status.value.pending.logs
        (before - after).coerceAtLeast(0)
    }

    fun pendingCount(): Int = sync.status.value.pendingTotal
    /**
     * Any error while reading the outbox size is reported as 0.
     */
    fun legacyOutboxCount(): Int = runCatching { outbox.size() }.getOrDefault(0)

    /**
     * An unknown word or an answer that is empty after normalizing returns an undecided "hard"
     * result.
     */
    private suspend fun localJudge(body: JudgeBody): JudgeData {
        val word = store.byId(body.wordId)
            ?: return JudgeData(correct = null, grade = "hard", note = "暂时无法判定，请查看答案", source = "local")
        val answer = normalizeAnswer(body.answer)
        if (answer.isEmpty()) return JudgeData(correct = null, grade = "hard", note = "暂时无法判定，请查看答案", source = "local")

        // The normalized answer must equal the lemma or one of its forms, and if the forms JSON
        // fails to decode, only the lemma is compared.
        if (body.quizType == "meaning2word") {
            val variants = buildList {
                add(word.lemma)
                runCatching {
                    val forms = JsonHolder.json.decodeFromString<WordForms>(word.formsJson)
                    forms.entries().forEach { add(it.second) }
                }
            }.mapNotNull { normalizeAnswer(it).takeIf { value -> value.isNotEmpty() } }
            val ok = variants.any { it == answer }
            return JudgeData(
                grade = if (ok) "good" else "again",
                correct = ok,
                note = if (ok) null else "暂时无法判定，与标准拼写不一致",
                source = "local",
            )
        }

        // The meaning is split on full-width and half-width semicolons and commas, and a substring
        // match in either direction counts as correct, so the meaning "苹果" accepts the answer
        // "苹果树".
        val parts = word.meaningZh.split('；', ',', '，', ';')
        val meanings = parts.mapNotNull { normalizeAnswer(it).takeIf { value -> value.isNotEmpty() } }
        if (meanings.isEmpty()) return JudgeData(correct = null, grade = "hard", note = "暂时无法判定，请查看答案", source = "local")
        val ok = meanings.any { m -> m == answer || m.contains(answer) || answer.contains(m) }
        return JudgeData(
            grade = if (ok) "good" else "again",
            correct = ok,
            note = if (ok) null else "暂时无法判定，与标准释义不一致",
            source = "local",
        )
    }

    /**
     * Trimming, lowercasing and stripping whitespace and the listed punctuation turns " Apple,
     * Pie! " into "applepie".
     */
    private fun normalizeAnswer(raw: String): String {
        return raw.trim().lowercase()
            .replace(Regex("""[\s，。；、,.!！?？'"]"""), "")
    }
}
