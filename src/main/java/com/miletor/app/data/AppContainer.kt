/*
 * Wires the app's services by hand from one Context: token storage, the database, the local store,
 * the sync engine and the repositories, which share the same local store, sync engine and API
 * factory. The API is not held as a fixed instance. It is fetched from the provider each time it
 * is needed, so changes to the address or token reach later calls. After construction, start()
 * must be called: it launches sync, then in the background checks the saved server address,
 * migrates any old outbox entries and validates a logged-in session, in that order. Pairing and
 * probing also go through this container.
 */
package com.miletor.app.data

import android.content.Context
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.local.AccountScope
import com.miletor.app.data.local.LocalStore
import com.miletor.app.data.local.todayLocal
import com.miletor.app.data.remote.Api
import com.miletor.app.data.remote.Envelope
import com.miletor.app.data.remote.PairBody
import com.miletor.app.data.sync.SyncEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 单例服务容器（手动 DI，KISS）：持有 token 与各仓库。
 *
 * 同步中枢接线：LocalStore 的 userId 取自 TokenStore；AccountScope 在登录时采纳/切换账号；
 * SyncEngine 在 [start] 中启动。
 * Api 每次经 [ApiProvider] 取得。
 */
class AppContainer(context: Context) {
    val tokenStore = TokenStore(context)
    val database: AppDatabase = AppDatabase.build(context)

    /** 本地库：当前账号 userId 取自 TokenStore. */
    val local: LocalStore = LocalStore(database, userIdProvider = { tokenStore.userId })
    val accountScope = AccountScope(tokenStore, local)
    val outbox = OutboxStore(context)
    private val apiProvider = ApiProvider(tokenStore)

    /**
     * Each invocation asks the provider again, so callers get whatever instance matches the
     * address and token current at call time.
     */
    private val api: () -> Api = { apiProvider.api() }

    val sync = SyncEngine(context, local, tokenStore, api)

    val words = WordRepository(api, local, sync)
    val review = ReviewRepository(api, local, sync, outbox)
    val stats = StatsRepository(local, sync)
    val settings = SettingsRepository(api, local, sync)
    val reviewPrefs = ReviewPrefsCache()
    /**
     * adopt reports whether the login changed accounts, and the sync reason is chosen from that:
     * "account-switched" if it did, "account" otherwise.
     */
    val auth = AuthRepository(tokenStore, apiProvider) { uid ->
        val switched = accountScope.adopt(uid)
        sync.requestSync(if (switched) "account-switched" else "account")
    }
    val updates = UpdateRepository(tokenStore, api)
    val teacher = TeacherRepository(api)

    val isPaired get() = tokenStore.isPaired
    val isLoggedIn get() = tokenStore.isLoggedIn
    val accountLabel get() = tokenStore.userLabel

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. The IO dispatcher
     * carries the network and disk work launched below.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * 启动同步中枢 + 地址健全性兜底，已登录时再校验一次会话。
     */
    fun start() {
        sync.start()
        // These steps run one after another in one coroutine, so auth.me() only runs after any
        // fallback to the default address has been applied.
        appScope.launch {
            checkAndHealServerAddress()
            // 一次性迁移：把旧 outbox 并入当前账号事件日志，并清空 outbox。
            migrateLegacyOutbox()
            // 启动即校验会话有效性。
            if (tokenStore.isLoggedIn) auth.me()
        }
    }

    /**
     * 地址记忆的健全性兜底：用户自设地址时先探测其健康接口（超时 2s），
     * 不可达则回退到默认地址 [TokenStore.DEFAULT_BASE]。
     *
     * - 非自设 → 静默不动（不消耗网络）；
     * - 自设且首选可达 → 不动；
     * - 自设但首选**不可达** → [TokenStore.resetBaseUrlToDefault] + [TokenStore.showAddressFallbackNotice]。
     */
    suspend fun checkAndHealServerAddress() {
        if (!tokenStore.hasCustomBaseUrl) return // 非自设：静默不动
        val custom = normalizeBaseUrl(tokenStore.baseUrl)
        val defaultBase = normalizeBaseUrl(TokenStore.DEFAULT_BASE)
        if (custom == defaultBase) {
            // 自设值与默认相同：无需探测，只清标记即可。
            tokenStore.resetBaseUrlToDefault()
            return
        }
        // Any exception, such as a malformed URL, a timeout or a refused connection, becomes
        // false, so unreachable and invalid addresses both fall back.
        val healthy = runCatching {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
                .build()
            client.newCall(
                okhttp3.Request.Builder().url("${custom}api/v1/health").build(),
            ).execute().use { it.isSuccessful }
        }.getOrDefault(false)
        if (!healthy) {
            tokenStore.resetBaseUrlToDefault()
            tokenStore.showAddressFallbackNotice = true
        }
    }

    fun stop() = sync.stop()

    /**
     * 一次性迁移旧 outbox：逐条插入本地事件日志，然后清空旧 outbox 并请求同步。
     */
    private suspend fun migrateLegacyOutbox() {
        // If reading the outbox fails, it is treated as empty and migration does nothing.
        val pending = runCatching { outbox.pending() }.getOrDefault(emptyList())
        if (pending.isEmpty()) return
        // Every migrated entry is stamped with the time of migration, not its original time.
        pending.forEach { body -> local.insertLegacyLog(body, System.currentTimeMillis()) }
        runCatching { outbox.clear() }
        sync.requestSync("legacy-migrated", 0L)
    }

    /** 探测某地址。 */
    suspend fun probe(baseUrl: String): Result<String> = apiProvider.probe(baseUrl)

    /** 保存地址 + 用配对码换设备令牌。 */
    suspend fun pair(baseUrl: String, code: String, deviceName: String): Result<Unit> {
        val normalized = if (!baseUrl.endsWith("/")) "$baseUrl/" else baseUrl
        // The address is saved before pairing is attempted, so it persists even if pairing fails,
        // and the api() calls below already use it.
        tokenStore.baseUrl = normalized
        return runCatching {
            // If the health step throws, pairing is never attempted and the failure is returned.
            // The device token is stored only after pair succeeds.
            unwrap(api().health())
            val data = unwrap(api().pair(PairBody(code.trim(), deviceName)))
            tokenStore.deviceToken = data.deviceToken
            tokenStore.deviceName = deviceName
        }
    }

    /**
     * Any failure, network or unwrap, is reported as not configured.
     */
    suspend fun agentConfigured(): Boolean = runCatching {
        unwrap(api().agentStatus()).configured
    }.getOrDefault(false)

    /** 直接取当前 Api 实例。 */
    fun apiForTest(): Api = api()

    fun today(): String = todayLocal()
}

/** 占位空 Envelope. */
val EmptyEnvelope: Envelope<Unit> = Envelope(ok = true)
