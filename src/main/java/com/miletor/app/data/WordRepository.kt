/*
 * Serves word data by reading and writing the local store first and calling the remote Api only
 * when the store has no answer. Each method switches to the IO dispatcher, so callers can invoke
 * it from the main thread. Writes change the store and then ask the sync engine to push them
 * later, while reads ask it to refresh. The Api comes through a function that is invoked at each
 * remote call.
 */
package com.miletor.app.data

import com.miletor.app.data.local.LocalStore
import com.miletor.app.data.local.todayLocal
import com.miletor.app.data.remote.Api
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.CreateResult
import com.miletor.app.data.remote.CreateSummary
import com.miletor.app.data.remote.CreateWordsData
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.WordDetailDto
import com.miletor.app.data.remote.WordListData
import com.miletor.app.data.sync.SyncEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 词表仓库：读写本地优先；本地缺数据时才按需访问服务端。 */
class WordRepository(
    private val api: () -> Api,
    private val store: LocalStore,
    private val sync: SyncEngine,
) {
    /**
     * 词表分页读取：本地优先。
     *
     * 只有第一页、本地为空且有网络时，才先 quickPull 一次再重新读本地；
     * 其余情况直接返回本地结果。两种情况最后都会请求一次同步。
     */
    suspend fun list(initial: String? = null, q: String? = null, page: Int = 1, pageSize: Int = 20): WordListData =
        withContext(Dispatchers.IO) {
            // Reading locally first means the remote pull happens only when this read comes back
            // empty.
            val local = store.list(initial, q, page, pageSize)
            // For example, an online search with no local matches on page 1 triggers a pull, but
            // page 2 with a total of 0 never does.
            if (local.total == 0 && page <= 1 && sync.isNetworkAvailable()) {   // 首次加载：补拉一次服务端差量（无网络跳过）
                sync.quickPull()
                // Reading the store again after quickPull lets the pulled rows show up in this
                // same call.
                val retried = store.list(initial, q, page, pageSize)
                sync.requestSync("words.list", SyncEngine.READ_REFRESH_MS)
                return@withContext retried
            }
            sync.requestSync("words.list", SyncEngine.READ_REFRESH_MS)
            local
        }

    suspend fun initialCounts(): Map<String, Int> = withContext(Dispatchers.IO) { store.initialCounts() }

    /** 详情：本地有就用；本地没有才临时按需拉一次服务端并落库。 */
    suspend fun detail(id: Long): WordDetailDto = withContext(Dispatchers.IO) {
        // The store is written before it is read again, so the returned value always comes from
        // local data.
        store.detail(id) ?: run {
            val remote = api().word(id).unwrap()
            store.applyServerDetail(remote)
            // If the store still has no row after the write, the call fails with OFFLINE; errors
            // from the Api call itself propagate unchanged.
            store.detail(id) ?: throw ApiException("OFFLINE", "本地还没有这个词的详情，联网后再试")
        }
    }

    /** 新增单词：先写本地，再排队同步到服务端。 */
    suspend fun create(items: List<CreateItem>, reveal: Boolean = true): CreateOutcome = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val local = store.createLocal(items, todayLocal(), now)   // 写本地
        sync.requestSync("words.create")                      // 排队推送到服务端
        // 立即按本地结果返回；第二参恒为 true。
        val reveals = local.lemmas.mapIndexed { idx, lemma ->
            CreateResult(0, idx + 1, true, lemma, created = true, merged = false, needsReview = false, reason = null)
        }
        // The created and merged counts come from the local write, and failed is fixed at zero.
        CreateOutcome(
            CreateWordsData(results = reveals, summary = CreateSummary(local.created, local.merged, failed = 0)),
            true,
        )
    }

    suspend fun remove(id: Long): Unit = withContext(Dispatchers.IO) {
        // Deletion is only a timestamped mark, and sync carries it to the server.
        store.markDeleted(id, System.currentTimeMillis())
        sync.requestSync("words.remove")
    }

    /** 本地有就用；没有才请求服务端。 */
    suspend fun reveal(id: Long): RevealData = withContext(Dispatchers.IO) { store.reveal(id) ?: api().reveal(id).unwrap() }

    /**
     * 点开卡片兜底：本地就绪直接返回；否则请求服务端 enrich-one，
     * 把返回的 detail 写回本地。
     * 服务端调用失败 → 有已有 detail 就返回它，否则抛出异常。
     */
    suspend fun enrich(id: Long): WordDetailDto = withContext(Dispatchers.IO) {
        val existing = store.detail(id)
        // 已有内容且 forms 非空，或离线时，直接返回已有内容；否则请求 enrich-one。
        if (existing != null && (existing.forms.entries().isNotEmpty() || !sync.isNetworkAvailable())) return@withContext existing
        // On failure, an existing detail is returned in place of the error; without one, the Api
        // error is rethrown.
        runCatching { api().enrichOne(id).unwrap() }.fold(
            onSuccess = { full -> store.applyServerDetail(full); full },
            onFailure = { if (existing != null) existing else throw it },
        )
    }
}
