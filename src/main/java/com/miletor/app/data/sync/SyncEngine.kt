/*
 * Keeps a local word store, its review logs and its settings in step with a remote API. Each round
 * first pushes local pending changes, then pages through the server's full word list. Every round
 * runs through runSync or quickPull, and both are serialized by one Mutex. Progress is published
 * through a single MutableStateFlow, from which connectionState is derived. Rounds are triggered
 * by start, a default-network callback, debounced requestSync and syncNow; the debounce Job is
 * shared, so each new request cancels the one still waiting. Pushes run in a fixed order (creates,
 * updates, deletes, review logs, settings), and a pull runs only after the whole push block
 * succeeds.
 */
package com.miletor.app.data.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.miletor.app.data.ApiException
import com.miletor.app.data.JsonHolder
import com.miletor.app.data.TokenStore
import com.miletor.app.data.db.ReviewLogLocalEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.displayError
import com.miletor.app.data.local.LocalStore
import com.miletor.app.data.local.PendingBreakdown
import com.miletor.app.data.local.PullStats
import com.miletor.app.data.remote.Api
import com.miletor.app.data.remote.CreateBody
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.data.remote.WordDto
import com.miletor.app.data.unwrap
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 同步引擎：把本地与服务端对齐。
 *
 * 一轮 sync（push-then-pull）：
 *   PUSH：落实 pending_create(→ 批量/单条创建)、pending_update(→ 逐条 PATCH)、pending_delete(→ DELETE)，
 *         再补发 review_logs、settings。
 *   PULL：分页全量拉取词表并应用到本地，顺带刷新设置。
 *
 * 触发：App 启动、网络恢复、requestSync（默认 10s 防抖）。推送阶段经 retryWithBackoff 重试。
 *
 * 服务端返回的 id 写回替换临时 id。
 */
class SyncEngine(
    private val context: Context,
    private val store: LocalStore,
    private val tokenStore: TokenStore,
    private val apiProvider: () -> Api,
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches from
     * requestSync and start still run.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Held for a whole round. runSync uses tryLock and drops a request that arrives while the lock
     * is held, whereas quickPull waits its turn with withLock.
     */
    private val mutex = Mutex()

    /**
     * Every change copies the current value, except successful rounds, which build a fresh
     * SyncStatus and so drop any old lastError.
     */
    private val _status = MutableStateFlow(SyncStatus())

    /** 对外暴露的同步状态。 */
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    /** 由同步状态映射出的联机状态。 */
    val connectionState: StateFlow<LinkState> = _status
        .map { it.link }
        .stateIn(appScope, SharingStarted.Eagerly, LinkState.ONLINE)

    /** 最近一次推送失败的异常；同步成功后清空。 */
    @Volatile
    var lastFailure: Throwable? = null
        /**
         * Only runSync writes this: it is set on a push failure and cleared after a fully
         * successful round, while pull failures and quickPull leave it untouched.
         */
        private set

    private var debounceJob: Job? = null

    /**
     * Non-null while registered; it stops registerNetworkCallback from registering twice and tells
     * stop what to unregister.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * 注册网络回调（网络恢复即触发同步），刷新状态后请求一次 sync；无网络时标记为离线。
     */
    fun start() {
        registerNetworkCallback()
        appScope.launch {
            refreshStatus()
            // When offline, no round is requested here; onAvailable in the network callback
            // requests one once a default network appears.
            if (!isNetworkAvailable()) {
                _status.value = _status.value.copy(link = LinkState.OFFLINE)
                return@launch
            }
            // Goes through the default debounce, so the startup round begins about DEBOUNCE_MS
            // later unless the network callback or syncNow runs one first.
            requestSync("startup")
        }
    }

    /**
     * 注销网络回调并取消挂起的防抖同步。
     */
    fun stop() {
        // Any exception from unregistering is swallowed and the field is cleared either way, so a
        // later start can register again.
        networkCallback?.let { cb ->
            runCatching { connectivity()?.unregisterNetworkCallback(cb) }
        }
        networkCallback = null
        debounceJob?.cancel()
    }

    private fun connectivity(): ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** 当前是否有可用网络；拿不到 ConnectivityManager 时视为可用。 */
    fun isNetworkAvailable(): Boolean {
        // Without a ConnectivityManager no check is possible, so rounds proceed and network errors
        // decide the outcome.
        val cm = connectivity() ?: return true
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        // Only NET_CAPABILITY_INTERNET is checked, not validation, so an unvalidated network
        // counts as available.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun registerNetworkCallback() {
        if (networkCallback != null) return
        val cm = connectivity() ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Zero debounce: a restored network starts a round at once and cancels any pending
                // debounced one.
                requestSync("network-restored", debounceMs = 0)
            }

            override fun onLost(network: Network) {
                // Only the link field changes; a running round may later overwrite it with its own
                // outcome.
                _status.value = _status.value.copy(link = LinkState.OFFLINE)
            }
        }
        // If registration throws, the failure is swallowed but the callback is still stored, so
        // stop will still try to unregister it.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
        networkCallback = cb
    }

    /** 请求一次 sync；取消之前挂起的请求，默认 10s 防抖合并连续请求。 */
    fun requestSync(reason: String, debounceMs: Long = DEBOUNCE_MS) {
        // Cancelling the previous Job collapses a burst into one round. For example, calls at 0 s
        // and 4 s with the default delay run a single round at 14 s. A Job whose round already
        // started is cancelled too, and its finally releases the mutex.
        debounceJob?.cancel()
        debounceJob = appScope.launch {
            if (debounceMs > 0) delay(debounceMs)
            runSync(reason)
        }
    }

    /** 立即同步一次（取消任何挂起防抖）。 */
    suspend fun syncNow(reason: String = "manual") {
        // Runs in the caller's coroutine and never becomes debounceJob, so a later requestSync
        // cannot cancel it. If another round holds the mutex, this call returns without syncing.
        debounceJob?.cancel()
        runSync(reason)
    }

    /**
     * 只拉取、不推送的快速同步；返回是否成功。
     */
    suspend fun quickPull(): Boolean {
        // Same preconditions as runSync, but a failure is reported only through the false return,
        // with no status change.
        if (!isNetworkAvailable()) return false
        if (tokenStore.userToken.isNullOrBlank() && tokenStore.deviceToken.isNullOrBlank()) return false

        // withLock suspends until a running round finishes instead of skipping, so a quickPull
        // issued mid-round pulls afterwards.
        mutex.withLock {
            _status.value = _status.value.copy(link = LinkState.SYNCING)
            return try {
                val stats = pullAll()
                store.markFullSync(System.currentTimeMillis())
                _status.value = SyncStatus(
                    link = LinkState.ONLINE,
                    lastSyncAt = System.currentTimeMillis(),
                    pending = store.pendingBreakdown(),
                    lastPull = stats,
                )
                true
            } catch (e: Exception) {
                runCatching { store.markSyncError(describe(e)) }
                // Runs before the link/error copy, so the final value carries both fresh pending
                // counts and the error.
                refreshStatus()
                _status.value = _status.value.copy(
                    link = if (e is IOException) LinkState.OFFLINE else LinkState.ERROR,
                    lastError = describe(e),
                )
                false
            }
        }
    }

    /** 仅刷新待同步统计与上次全量同步时间（不触发网络）。 */
    suspend fun refreshStatus() {
        // Store failures fall back to zero counts and to the previously shown lastSyncAt, so store
        // errors never escape from here.
        val breakdown = runCatching { store.pendingBreakdown() }.getOrDefault(PendingBreakdown(0, 0, 0))
        val lastSyncAt = runCatching { store.lastFullSyncAt() }.getOrNull()
        _status.value = _status.value.copy(
            pending = breakdown,
            lastSyncAt = lastSyncAt ?: _status.value.lastSyncAt,
        )
    }

    /**
     * Returns normally on every outcome except cancellation; results show only through status,
     * lastFailure and store metadata.
     */
    internal suspend fun runSync(reason: String) {
        // Non-blocking: while another round or quickPull holds the mutex, this request is dropped
        // rather than queued, and its reason is lost.
        if (!mutex.tryLock()) return
        try {
            if (!isNetworkAvailable()) {
                refreshStatus()
                _status.value = _status.value.copy(link = LinkState.OFFLINE)
                return
            }

            // Either token is enough to attempt a round.
            if (tokenStore.userToken.isNullOrBlank() && tokenStore.deviceToken.isNullOrBlank()) {
                // 未连接服务器（本地模式）：不发起网络、不置错误，只刷新本地统计。
                refreshStatus()
                return
            }
            // lastError is cleared up front so a stale message from an earlier round does not
            // linger during this one.
            _status.value = _status.value.copy(link = LinkState.SYNCING, lastError = null)
            // One timestamp for the whole round is handed to creates and updates, so every row
            // they mark carries the same time.
            val startedAt = System.currentTimeMillis()

            var pushedWords = 0
            var pushedLogs = 0
            try {
                retryWithBackoff {
                    // Creates run before updates and review logs so words first swap temp ids for
                    // server ids; pushUpdates and pushReviewLogs skip rows whose word id is still
                    // not positive. A word demoted by pushUpdates is not re-created until the next
                    // round, because creates already ran.
                    pushedWords = pushCreates(startedAt) + pushUpdates(startedAt) + pushDeletes()
                    pushedLogs = pushReviewLogs()
                    pushSettings()
                }
            } catch (e: CancellationException) {
                // A cancelled round is no failure; the round that cancelled it reports.
                throw e
            } catch (e: Exception) {
                // 记录本次失败供外部读取，并标记同步错误。
                lastFailure = e
                // Persisting the error is best-effort; a failing store must not replace the push
                // exception being reported.
                runCatching { store.markSyncError(describe(e)) }
                _status.value = _status.value.copy(
                    link = if (e is IOException) LinkState.OFFLINE else LinkState.ERROR,
                    lastError = describe(e),
                )
                // Runs after the copy and only touches pending and lastSyncAt, so link and
                // lastError survive while the counts update.
                refreshStatus()
                return
            }

            // A pull IOException is reported as OFFLINE and any other pull error as ERROR; only a
            // cancellation is rethrown. finally still releases the mutex.
            val pullResult = runCatching { pullAll() }
            // The push already succeeded at this point, so local changes are on the server even if
            // the pull fails; lastFailure is not changed here.
            pullResult.exceptionOrNull()?.let { pullError ->
                if (pullError is CancellationException) throw pullError
                _status.value = _status.value.copy(
                    link = if (pullError is IOException) LinkState.OFFLINE else LinkState.ERROR,
                    lastError = describe(pullError),
                )
                refreshStatus()
                return
            }
            // Cannot throw: every failure above either returned or was rethrown.
            val stats = pullResult.getOrThrow()

            // The full-sync mark is written only after both push and pull succeed.
            store.markFullSync(System.currentTimeMillis())
            lastFailure = null
            _status.value = SyncStatus(
                link = LinkState.ONLINE,
                lastSyncAt = System.currentTimeMillis(),
                pending = store.pendingBreakdown(),
                lastPull = stats,
            )
            // The reason is stored only for idle rounds, and a putMeta failure is ignored.
            if (pushedWords == 0 && pushedLogs == 0 && stats.total == 0) {
                // 本轮既无推送、拉取也为空时，记录触发原因。
                runCatching { store.putMeta("last_reason", reason) }
            }
        } finally {
            // Runs on every return and on cancellation; the tryLock above makes this coroutine the
            // owner.
            mutex.unlock()
        }
    }

    // ---------------------------------------------------------------------
    // PUSH
    // ---------------------------------------------------------------------

    internal suspend fun pushCreates(now: Long): Int {
        // One snapshot of pending_create rows is shared by both loops below.
        val pending = store.pendingWords("pending_create")
        if (pending.isEmpty()) return 0
        val api = apiProvider()
        var created = 0

        // 已有释义的词批量创建（不触发 AI）；用索引把服务端结果映射回临时 id。
        val withMeaning = pending.filter { !it.meaningZh.isNullOrBlank() }
        // Sent in chunks of CREATE_BATCH. For example, 120 words with meanings go out as 50, 50
        // and 20 items.
        withMeaning.chunked(CREATE_BATCH).forEach { batch ->
            val items = batch.map { it.toCreateItem() }
            // An exception here leaves the remaining batches and the meaning-less words for a
            // later attempt. Words already replaced keep their server ids.
            val resp = unwrap(api.createWords(CreateBody(items = items, enrich = false)))
            // Each entity takes the result whose line equals its index. If no result has that
            // line, it takes results[index]. For example, index 2 uses the line-2 result, or else
            // the third result; if neither exists, it stays pending.
            batch.forEachIndexed { index, entity ->
                val result = resp.results.firstOrNull { it.line == index }
                    ?: resp.results.getOrNull(index)
                // A failed or id-less result leaves the word in pending_create, so it is tried
                // again in a later round. created counts only words whose id was replaced.
                if (result?.ok == true && result.id > 0) {
                    store.replaceTempId(entity.id, result.id, now)
                    created++
                    result.word?.let { store.applyServerWord(it, now) }
                }
            }
        }

        // 没有释义的词 → 单条 requestAi=true 创建，写回服务端返回的词条。
        val withoutMeaning = pending.filter { it.meaningZh.isNullOrBlank() }
        for (entity in withoutMeaning) {
            // Sends one request per word with forceAi and enrich=true, so these words are never
            // batched.
            val resp = unwrap(api.createWords(CreateBody(items = listOf(entity.toCreateItem(forceAi = true)), enrich = true)))
            // Only the first result is read because the body holds a single item.
            val result = resp.results.firstOrNull()
            if (result?.ok == true && result.id > 0) {
                store.replaceTempId(entity.id, result.id, now)
                created++
                result.word?.let { store.applyServerWord(it, now) }
            }
        }
        return created
    }

    internal suspend fun pushUpdates(now: Long): Int {
        val pending = store.pendingWords("pending_update")
        if (pending.isEmpty()) return 0
        val api = apiProvider()
        var pushed = 0
        for (entity in pending) {
            // Non-positive ids have not been created on the server yet; they are left for
            // pushCreates.
            if (entity.id <= 0) continue
            val body = entity.toPatchBody()
            // With no meaning, pos, phonetic or tags to send, the word counts as pushed and is
            // only marked synced locally.
            if (body.isEmpty()) {
                store.markWordSynced(entity.id, now)
                pushed++
                continue
            }
            try {
                val resp = unwrap(api.patchWord(entity.id, body))
                // The server's response, not the sent body, is written back with the round's
                // timestamp.
                store.applyServerWord(resp, now)
                pushed++
            } catch (e: ApiException) {
                // 远端不存在 → 本地降级为待新建，下一轮重新创建。
                if (e.code == "NOT_FOUND") {
                    store.demoteToPendingCreate(entity.id, now)
                } else {
                    // Any other API error aborts the remaining updates and everything after them
                    // in the push block.
                    throw e
                }
            }
        }
        return pushed
    }

    internal suspend fun pushDeletes(): Int {
        val pending = store.pendingWords("pending_delete")
        if (pending.isEmpty()) return 0
        val api = apiProvider()
        var done = 0
        for (entity in pending) {
            if (entity.id <= 0) {
                // 从未同步到服务端 → 直接本地删除。
                store.deleteLocalAfterPush(entity.id)
            } else {
                try {
                    unwrap(api.deleteWord(entity.id))
                } catch (e: ApiException) {
                    // 已经不存在等同于删除成功，仍清理本地并继续。
                    if (e.code != "NOT_FOUND") throw e
                }
                // The local row is removed only after the server deleted it or reported NOT_FOUND;
                // other errors leave it pending_delete.
                store.deleteLocalAfterPush(entity.id)
            }
            // done counts local-only removals as well as server deletes.
            done++
        }
        return done
    }

    internal suspend fun pushReviewLogs(): Int {
        val pending = store.unsyncedLogs()
        if (pending.isEmpty()) return 0
        val api = apiProvider()
        var pushed = 0
        for (log in pending) {
            // Logs for words without a server id stay unsynced and go out in a later round, after
            // the word has been created.
            if (log.wordId <= 0) continue
            try {
                // Each log is sent on its own and marked right after success, so an abort later in
                // the loop does not lose the logs already sent.
                unwrap(api.grade(log.toGradeBody()))
                store.markLogSynced(log.id)
                pushed++
            } catch (e: ApiException) {
                // INTERNAL / UNAVAILABLE / TIMEOUT 视为暂时性错误，向上抛出以便重试；
                // 其他错误说明这条记录无法录入，标记已同步跳过，避免阻塞后续日志。
                if (e.code == "INTERNAL" || e.code == "UNAVAILABLE" || e.code == "TIMEOUT") {
                    throw e
                }
                store.markLogSynced(log.id)
            }
        }
        return pushed
    }

    /** 把本地待同步的设置一次性提交到服务端。 */
    internal suspend fun pushSettings() {
        val pending = store.pendingSettings()
        if (pending.isEmpty()) return
        // Each value is parsed as JSON so numbers, booleans and objects keep their type. A value
        // that fails to parse is sent as an empty string.
        val json = kotlinx.serialization.json.buildJsonObject {
            pending.forEach { entity ->
                put(entity.key, runCatching { JsonHolder.json.parseToJsonElement(entity.valueJson) }.getOrNull() ?: kotlinx.serialization.json.JsonPrimitive(""))
            }
        }
        val api = apiProvider()
        val resp = unwrap(api.updateSettings(json))
        // Keys are marked synced only after the server accepted the whole object; a failure leaves
        // every key pending.
        pending.forEach { store.markSettingSynced(it.key) }
        // 以服务端返回的设置为准写回本地。
        store.applyRemoteSettings(resp.asStringMap(), System.currentTimeMillis())
    }

    // ---------------------------------------------------------------------
    // PULL
    // ---------------------------------------------------------------------

    private suspend fun pullAll(): PullStats {
        val api = apiProvider()
        val all = mutableListOf<WordDto>()
        // -1 means not yet known; it is set from the first page's total.
        var total = -1
        var page = 1
        // Caps a pull at MAX_PULL_PAGES × PULL_PAGE_SIZE = 40 × 500 = 20,000 words.
        while (page <= MAX_PULL_PAGES) {
            val resp = unwrap(
                api.words(page = page, pageSize = PULL_PAGE_SIZE),
            )
            // Only the first page's total is used; totals on later pages are ignored.
            if (total < 0) total = resp.total
            val items = resp.items
            // An empty page ends paging even if fewer than total items have arrived.
            if (items.isEmpty()) break
            all += items
            // For example, with total 1200, pages 1 and 2 bring 1000 and page 3 brings 200, so the
            // loop stops at 1200. A negative total keeps paging until an empty page or the page
            // cap.
            val hasMorePages = total < 0 || all.size < total
            if (!hasMorePages) break
            page++
        }
        // complete is false when paging stopped short, for example a total of 25,000 against the
        // 20,000-word cap, or an empty page before the total. applyRemotePull is told which case
        // applies.
        val complete = total < 0 || all.size >= total
        val stats = store.applyRemotePull(all, complete = complete, now = System.currentTimeMillis())
        if (complete) {
            // The cursor stores the item total as text and is written only after a complete pull.
            store.setCursor(total.toString())
        }
        // 顺带刷新设置快照；失败不影响本次拉取结果。
        runCatching {
            val settings = unwrap(api.settings())
            store.applyRemoteSettings(settings.asStringMap(), System.currentTimeMillis())
        }
        return stats
    }

    // ---------------------------------------------------------------------
    // DTO 转换
    // ---------------------------------------------------------------------

    private fun WordEntity.toCreateItem(forceAi: Boolean = false): CreateItem {
        // forceAi sends the text as raw with lemma null. With a meaning, it goes as lemma with
        // raw null.
        val hasMeaning = !meaningZh.isNullOrBlank() && !forceAi
        // For example, lemma "run" with a blank meaning gives raw="run", lemma=null and
        // meaning=null. Empty pos and a blank intakeDate also become null rather than empty
        // values.
        return CreateItem(
            raw = if (hasMeaning) null else lemma,
            lemma = if (hasMeaning) lemma else null,
            meaning = meaningZh?.takeIf { it.isNotBlank() },
            pos = posListOrEmpty().takeUnless { it.isEmpty() },
            intakeDate = intakeDate.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Blank or empty fields are left out rather than sent empty, so an empty object means nothing
     * to patch, which pushUpdates handles.
     */
    private fun WordEntity.toPatchBody(): JsonObject {
        return kotlinx.serialization.json.buildJsonObject {
            meaningZh?.takeIf { it.isNotBlank() }?.let { put("meaningZh", it) }
            val listPos = posListOrEmpty()
            if (listPos.isNotEmpty()) put("pos", kotlinx.serialization.json.JsonArray(listPos.map { kotlinx.serialization.json.JsonPrimitive(it) }))
            phonetic?.takeIf { it.isNotBlank() }?.let { put("phonetic", it) }
            // Malformed tagsJson falls back to no tags instead of failing the push.
            val listTags = runCatching {
                JsonHolder.json.decodeFromString(ListSerializer(String.serializer()), tagsJson)
            }.getOrDefault(emptyList())
            if (listTags.isNotEmpty()) {
                put("tags", kotlinx.serialization.json.JsonArray(listTags.map { kotlinx.serialization.json.JsonPrimitive(it) }))
            }
        }
    }

    /**
     * Shared by the create and patch conversions; malformed posJson yields an empty list.
     */
    private fun WordEntity.posListOrEmpty(): List<String> = runCatching {
        JsonHolder.json.decodeFromString(ListSerializer(String.serializer()), posJson)
    }.getOrDefault(emptyList())

    /**
     * A log without a session id gets one derived from reviewedAt. For example, reviewedAt 1700
     * gives "offline-1700", so logs with the same timestamp share a session id.
     */
    private fun ReviewLogLocalEntity.toGradeBody() = GradeBody(
        sessionId = sessionId?.takeIf { it.isNotBlank() } ?: "offline-${reviewedAt}",
        wordId = wordId,
        quizType = quizType,
        grade = grade,
        answerRaw = answerRaw,
        latencyMs = latencyMs,
        judge = judge,
    )

    /** 提取 JsonObject 顶层及 settings / values / patch 下的非空原始值字段。 */
    private fun JsonObject.asStringMap(): Map<String, String> {
        // Later writes win: nested values overwrite top-level keys of the same name, and the loop
        // order settings, values, patch means "patch" wins over the others.
        val out = mutableMapOf<String, String>()
        for ((k, v) in this) {
            // Objects and arrays throw in jsonPrimitive and are skipped; JSON null has null
            // content and is skipped as well.
            runCatching { v.jsonPrimitive.contentOrNull }.getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { out[k] = it }
        }
        // For example, {"theme":"dark","settings":{"theme":"light"}} yields theme=light.
        for (nestedKey in listOf("settings", "values", "patch")) {
            val nested = this[nestedKey] as? JsonObject ?: continue
            for ((k, v) in nested) {
                runCatching { v.jsonPrimitive.contentOrNull }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?.let { out[k] = it }
            }
        }
        return out
    }

    /**
     * Every error message stored or shown by this class goes through here with the same fallback
     * text.
     */
    private fun describe(e: Throwable): String = displayError(e, "同步失败，请稍后重试")

    companion object {
        private const val CREATE_BATCH = 50
        const val PULL_PAGE_SIZE = 500
        private const val MAX_PULL_PAGES = 40
        const val DEBOUNCE_MS = 10_000L
        const val READ_REFRESH_MS = 30_000L
        const val PERIODIC_SYNC_MS = 30 * 60_000L
    }
}
