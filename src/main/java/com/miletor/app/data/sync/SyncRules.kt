/*
 * Decides how each pulled remote word is applied to the local table, and retries failing remote
 * calls with growing waits. mergeRemote gets an action from decidePull, using the local row's
 * state and the tombstone flag. It then either skips the word or builds a synced entity with
 * remoteToEntity. For a pending-create row, a blank remote meaning is filled from the local row.
 * retryWithBackoff runs a block up to delays.size + 1 times, waiting delays[attempt] after each
 * retryable failure; the short overload uses retryDelays() and coroutine delay.
 */
package com.miletor.app.data.sync

import com.miletor.app.data.ApiException
import com.miletor.app.data.JsonHolder
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.local.initialOf
import com.miletor.app.data.local.lemmaNorm
import com.miletor.app.data.remote.WordDto
import com.miletor.app.data.remote.WordForms
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * 同步的决策逻辑与指数退避重试工具集中于此。
 */

/**
 * 拉取阶段的决策：拿到「本地行（可能为 null）」与「远端词条」后，应如何处理。
 *
 * 注意：这不是「远端更新时间 vs 本地更新时间」的简单比较——本地未推送的变更
 * （pending_*）即使远端 updated_at 更新也必须保留，否则用户的编辑会被静默覆盖。
 */
fun decidePull(
    localState: String?,
    localUpdatedAt: Long,
    remoteUpdatedAt: String?,
    tombstoned: Boolean
): PullAction = when (localState) {
    // With no local row, a tombstoned remote word is skipped and any other is inserted. Every
    // state other than the three pending ones, synced included, is replaced by the remote copy.
    null -> if (tombstoned) PullAction.SKIP_TOMBSTONE else PullAction.INSERT
    "pending_create" -> PullAction.MERGE_CREATE
    // The unpushed local edit is kept whatever the remote time is (missing, unparseable or later).
    "pending_update" -> PullAction.KEEP_LOCAL
    "pending_delete" -> PullAction.KEEP_LOCAL
    else -> PullAction.REPLACE_LOCAL
}

/**
 * 全量拉取时，对「完整性校验」判为缺失的本地词条的处置。
 * 只有远端已确认存在（synced）的行才可安全删除；本地变更一律保留待推送。
 */
fun decideMissingLocal(localState: String): PullAction =
    if (localState == "synced") PullAction.DELETE_LOCAL else PullAction.KEEP_LOCAL

/**
 * Returns epoch milliseconds, or null for null, blank or unparseable text. The formats are tried
 * in order: a UTC instant ending in Z, then a date-time with an offset, then a local date-time.
 */
fun parseTimestampMillis(raw: String?): Long? {
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    return runCatching { Instant.parse(s).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .recoverCatching {
            // A space between date and time is turned into 'T' so that SQL-style text parses. The
            // result is read in the device's default zone, so the same text can give different
            // millis on different devices.
            LocalDateTime.parse(s.replace(' ', 'T'))
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        .getOrNull()
}

/**
 * 把远端词条映射为已同步的本地实体。
 */
fun remoteToEntity(remote: WordDto, scope: Long, now: Long): WordEntity = WordEntity(
    id = remote.id,
    userId = scope,
    lemma = remote.lemma,
    lemmaNorm = lemmaNorm(remote.lemma),
    initial = remote.initial.ifBlank { initialOf(remote.lemma) },
    meaningZh = remote.meaningZh,
    posJson = JsonHolder.json.encodeToString(ListSerializer(String.serializer()), remote.pos),
    formsJson = JsonHolder.json.encodeToString(WordForms.serializer(), remote.forms),
    phonetic = remote.phonetic,
    tagsJson = JsonHolder.json.encodeToString(ListSerializer(String.serializer()), remote.tags),
    intakeDate = remote.intakeDate,
    dueDate = remote.dueDate,
    stage = remote.stage,
    mastered = remote.mastered,
    archived = 0,
    createdAt = remote.createdAt,
    updatedAt = remote.updatedAt.orEmpty(),
    localState = "synced",
    localUpdatedAt = now,
    formsSource = remote.formsSource,
    examplesJson = "[]"
)

/**
 * 合并远端词条与本地既有行（可为 null），产出待写入的实体或跳过。
 * 受 [decidePull] 裁决约束（KEEP_LOCAL / 墓碑 / 已删除 → 跳过，本地编辑优先）。
 */
fun mergeRemote(
    local: WordEntity?,
    remote: WordDto,
    scope: Long,
    now: Long,
    tombstoned: Boolean = false
): MergeOutcome {
    // A missing local row passes a null state, which leads only to INSERT or SKIP_TOMBSTONE.
    val action = decidePull(
        localState = local?.localState,
        localUpdatedAt = local?.localUpdatedAt ?: 0L,
        remoteUpdatedAt = remote.updatedAt,
        tombstoned = tombstoned
    )
    return when (action) {
        PullAction.SKIP_TOMBSTONE -> MergeOutcome.Skip
        PullAction.KEEP_LOCAL -> MergeOutcome.Skip
        // DELETE_LOCAL 不由 decidePull 产出；若出现也不在此处删除，仍跳过
        PullAction.DELETE_LOCAL -> MergeOutcome.Skip
        // New rows and replaced rows are both built wholly from the remote copy, so archived
        // becomes 0 and examplesJson becomes an empty array.
        PullAction.INSERT, PullAction.REPLACE_LOCAL -> {
            val entity = remoteToEntity(remote, scope, now)
            MergeOutcome.Write(entity)
        }
        PullAction.MERGE_CREATE -> {
            // 本地待新建行：以远端为准，但远端释义为空时沿用本地释义
            val merged = remoteToEntity(remote, scope, now)
            // The null check also lets local be used without !!; only a blank remote meaning is
            // filled from local.
            val final = if (local != null && merged.meaningZh.isBlank() && local.meaningZh.isNotBlank()) {
                // For example, a blank remote meaning with a non-blank local meaning keeps the
                // local one. If both are blank, the blank remote value stays.
                merged.copy(meaningZh = local.meaningZh)
            } else {
                merged
            }
            MergeOutcome.Write(final)
        }
    }
}

// ===================== 指数退避重试 =====================

/**
 * 产生 [attempts] 个指数退避延迟（每次乘以 4）。
 * 例：retryDelays(3, 1000) → [1000, 4000, 16000]
 */
fun retryDelays(attempts: Int = 3, baseMs: Long = 1000): List<Long> {
    // Each delay is four times the one before. Zero attempts gives an empty list.
    val out = mutableListOf<Long>()
    var d = baseMs
    repeat(attempts) {
        out += d
        d *= 4
    }
    return out
}

/** 仅 IO 错误及代码为 INTERNAL / UNAVAILABLE / TIMEOUT 的 ApiException 可重试。 */
fun isRetryable(error: Throwable): Boolean = when (error) {
    is IOException -> true                  // 连接断开、超时、DNS 解析失败等
    is ApiException -> error.code in setOf("INTERNAL", "UNAVAILABLE", "TIMEOUT")
    else -> false
}

/**
 * 通用指数退避重试执行器。
 * - [block] 接收 attempt（从 0 开始），失败且可重试时按 [delays] 依次 sleep 后再试。
 * - [sleep] 作为注入点传入挂起的延迟函数（生产用协程 delay，测试传 `{ _ -> }` 零延迟）；
 *   这样单测能驱动「前 N 次失败、第 (N+1) 次成功」并验证调用次数，且零真实等待。
 * - 可重试最多 delays.size 次，尾部撞上限则抛出最后一个错误（不再退避）。
 */
suspend fun <T> retryWithBackoff(
    delays: List<Long>,
    sleep: suspend (Long) -> Unit,
    shouldRetry: (Throwable) -> Boolean = ::isRetryable,
    block: suspend (attempt: Int) -> T
): T {
    // Read only by the fallback throw after the loop.
    var lastError: Throwable? = null
    // The loop allows delays.size + 1 calls. With the defaults, failures at attempts 0, 1 and 2
    // wait 1000, 4000 and 16000 ms. A failure at attempt 3 has no delay left and is rethrown.
    for (attempt in 0..delays.size) {
        try {
            return block(attempt)
        } catch (e: Throwable) {
            lastError = e
            // A non-retryable error is rethrown at once, with no wait and no further call.
            if (shouldRetry(e) && attempt < delays.size) {
                sleep(delays[attempt])
            } else {
                throw e
            }
        }
    }
    // 正常路径由 return/throw 收敛；编译器需要此兜底以满足返回类型。
    throw lastError ?: IllegalStateException("retryWithBackoff: unreachable")
}

/** 便捷重载：用默认生产配置（3 次重试、1s/4s/16s、网络类才重试），借助协程的 delay 等待。 */
suspend fun <T> retryWithBackoff(block: suspend (attempt: Int) -> T): T =
    retryWithBackoff(retryDelays(), { delay(it) }, ::isRetryable, block)
