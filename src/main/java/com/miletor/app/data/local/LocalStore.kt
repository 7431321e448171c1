/*
 * Keeps one user's vocabulary data in a Room database and serves the screens and the sync code
 * through suspend calls that move DAO work to Dispatchers.IO. Every scoped read or write asks
 * userIdProvider for the current scope at call time, so results follow whichever user is current
 * at that moment. Word rows carry a localState string: local edits set pending_create,
 * pending_update or pending_delete, and server results written back set synced. Multi-row changes
 * run inside db.withTransaction and hand the row work to action objects that are invoked as
 * functions. The only in-memory state is requeuedKeys, which gradeLocally fills and clearScopeRows
 * empties.
 */
package com.miletor.app.data.local

import androidx.room.withTransaction
import com.miletor.app.data.JsonHolder
import com.miletor.app.data.db.AppDatabase
import com.miletor.app.data.db.ReviewLogDao
import com.miletor.app.data.db.ReviewLogLocalEntity
import com.miletor.app.data.db.ReviewStateDao
import com.miletor.app.data.db.ReviewStateEntity
import com.miletor.app.data.db.SettingDao
import com.miletor.app.data.db.SettingKvEntity
import com.miletor.app.data.db.SyncMetaDao
import com.miletor.app.data.db.SyncMetaEntity
import com.miletor.app.data.db.WordDao
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.db.WordTombstoneEntity
import com.miletor.app.data.remote.CreateItem
import com.miletor.app.data.remote.DashboardData
import com.miletor.app.data.remote.DayPoint
import com.miletor.app.data.remote.GradeBody
import com.miletor.app.data.remote.GradeData
import com.miletor.app.data.remote.HeatCell
import com.miletor.app.data.remote.QueueCounts
import com.miletor.app.data.remote.QueueData
import com.miletor.app.data.remote.QueueLimits
import com.miletor.app.data.remote.RevealData
import com.miletor.app.data.remote.ReviewCardDto
import com.miletor.app.data.remote.ReviewHistoryEntry
import com.miletor.app.data.remote.ReviewStateDto
import com.miletor.app.data.remote.StageCount
import com.miletor.app.data.remote.WordDetailDto
import com.miletor.app.data.remote.WordDto
import com.miletor.app.data.remote.WordForms
import com.miletor.app.data.remote.WordListData
import com.miletor.app.data.sync.remoteToEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 集中封装本地数据访问。DAO 调用都切到 Dispatchers.IO。
 */
class LocalStore(
    internal val db: AppDatabase,
    private val userIdProvider: () -> Long,
) {
    /**
     * Holds "session:word:quizType" keys for which an "again" has already asked for a requeue. The
     * synchronized wrapper makes add a single atomic check-and-insert when several IO threads
     * grade at once.
     */
    private val requeuedKeys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    internal val words: WordDao get() = db.words()
    internal val states: ReviewStateDao get() = db.reviewStates()
    internal val logs: ReviewLogDao get() = db.reviewLogs()
    internal val settings: SettingDao get() = db.settings()
    internal val meta: SyncMetaDao get() = db.syncMeta()

    /**
     * The provider is called on every use. A user switch between two calls in one method therefore
     * changes which rows later steps touch.
     */
    fun scope(): Long = userIdProvider()

    suspend fun localWordCount(): Int = withContext(Dispatchers.IO) { words.liveCount(scope()) }
    suspend fun pendingWordCount(): Int = withContext(Dispatchers.IO) { words.pendingCount(scope()) }
    suspend fun pendingLogCount(): Int = withContext(Dispatchers.IO) { logs.unsyncedCount(scope()) }
    /**
     * This setting count, like pendingSettings and the other settings calls, is not filtered by
     * scope.
     */
    suspend fun pendingSettingCount(): Int = withContext(Dispatchers.IO) { settings.pendingCount() }
    /**
     * Each of the three counts switches to IO and queries on its own, so rows changing between the
     * queries can make the sum differ from pendingBreakdown.
     */
    suspend fun pendingTotal(): Int = pendingWordCount() + pendingLogCount() + pendingSettingCount()

    /**
     * All three counts are taken in one IO block and not in a transaction.
     */
    suspend fun pendingBreakdown(): PendingBreakdown = withContext(Dispatchers.IO) {
        PendingBreakdown(
            words.pendingCount(scope()),
            logs.unsyncedCount(scope()),
            settings.pendingCount(),
        )
    }

    suspend fun list(initial: String?, q: String?, page: Int, pageSize: Int): WordListData =
        withContext(Dispatchers.IO) {
            // Read once, so the page, the total and the initial counts all use the same scope.
            val scopeId = scope()
            // Blank or "all" means no initial-letter filter
            val filter = initial?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() && it != "all" }
            // A blank query becomes null and reaches the DAO as an empty string, the same way a
            // missing initial filter does.
            val query = q?.trim()?.takeIf { it.isNotEmpty() }
            // Out-of-range input is clamped instead of rejected. For example, pageSize 0 becomes
            // 1, pageSize 900 becomes 500, and page -2 becomes 1.
            val size = pageSize.coerceIn(1, 500)
            val currentPage = page.coerceAtLeast(1)
            // The offset skips whole earlier pages. Page 3 with size 50 skips 100 rows.
            val entities = words.page(scopeId, filter ?: "", query ?: "", size, (currentPage - 1) * size)
            WordListData(
                entities.map { it.toDto() },
                words.countPage(scopeId, filter ?: "", query ?: ""),
                currentPage,
                size,
                initialCounts(scopeId),
            )
        }

    suspend fun allWords(): List<WordEntity> = withContext(Dispatchers.IO) { words.all(scope()) }

    suspend fun byId(id: Long): WordEntity? = withContext(Dispatchers.IO) { words.byId(id) }

    suspend fun detail(id: Long): WordDetailDto? = withContext(Dispatchers.IO) {
        // A missing row and a row pending deletion both give null, so a deleted word disappears
        // from detail before the delete is synced.
        val w = words.byId(id) ?: return@withContext null
        if (w.localState == "pending_delete") return@withContext null
        val rs = states.byWord(id)
        // Passes 8 as the limit, so the history holds at most 8 entries, and dates are rendered in
        // the device zone.
        val hist = logs.byWord(scope(), id, 8).map {
            ReviewHistoryEntry(isoDate(it.reviewedAt), it.quizType, it.grade, it.latencyMs)
        }
        w.toDetailDto(rs, hist)
    }

    /**
     * Stage and next due date come from the review state when one exists and otherwise from the
     * word row. A blank formsSource is reported as "rule", and examples are always empty.
     */
    suspend fun reveal(id: Long): RevealData? = withContext(Dispatchers.IO) {
        val w = words.byId(id) ?: return@withContext null
        val rs = states.byWord(id)
        RevealData(
            lemma = w.lemma,
            phonetic = w.phonetic,
            pos = posList(w),
            forms = formsValue(w),
            formsSource = w.formsSource.ifBlank { "rule" },
            meaningZh = w.meaningZh,
            examples = emptyList(),
            stage = rs?.stage ?: w.stage,
            nextDue = rs?.dueDate ?: w.dueDate,
            mastered = w.mastered,
        )
    }

    /**
     * New lemmas get a negative temporary id and pending_create; a lemma already stored (same
     * normalized form) gets the new meanings merged in (CreateLocalBatch).
     */
    suspend fun createLocal(items: List<CreateItem>, today: String, now: Long): LocalCreateResult =
        withContext(Dispatchers.IO) {
            // Ref.IntRef boxes let the batch bump counts from inside the transaction lambda. They
            // are read only after the transaction has committed.
            val accepted = mutableListOf<String>()
            val merged = Ref.IntRef()
            val created = Ref.IntRef()
            // The batch also receives today and now, so every row it creates or merges shares one
            // timestamp and one date.
            db.withTransaction { CreateLocalBatch(this@LocalStore, scope(), items, now, today, accepted, merged, created)() }
            LocalCreateResult(created.element, merged.element, accepted)
        }

    suspend fun markDeleted(id: Long, now: Long): Boolean = withContext(Dispatchers.IO) {
        val w = words.byId(id) ?: return@withContext false
        // A word the server already has is only flagged so the delete can be sent on sync. A
        // pending_create word was never sent, so its row, review state and logs go together in one
        // transaction. A word already pending_delete is left as is, and the call still returns
        // true.
        if (w.localState != "pending_create" && w.localState != "pending_delete") {
            words.setState(id, "pending_delete", now)
        } else if (w.localState == "pending_create") {
            db.withTransaction { MarkDeletedAction(this@LocalStore, id)() }
        }
        true
    }

    suspend fun updateMeaning(id: Long, meaning: String, now: Long): Boolean = withContext(Dispatchers.IO) {
        val w = words.byId(id) ?: return@withContext false
        // If normalizeMeaning leaves only blank text, the call returns false and nothing is
        // written.
        val m = normalizeMeaning(meaning)
        if (m.isBlank()) return@withContext false
        // The whole row is rewritten through upsert, and localState becomes pending_update
        // whatever it was before.
        words.upsert(
            w.copy(meaningZh = m, localState = "pending_update", localUpdatedAt = now),
        )
        true
    }

    // ── 同步支持 ──

    suspend fun pendingWords(state: String, limit: Int = 200): List<WordEntity> =
        withContext(Dispatchers.IO) { words.byState(scope(), state, limit) }

    // ---- 同步侧：读取待上传数据 ----
    suspend fun unsyncedLogs(limit: Int = 300): List<ReviewLogLocalEntity> =
        withContext(Dispatchers.IO) { logs.unsynced(scope(), limit) }

    suspend fun pendingSettings(): List<SettingKvEntity> =
        withContext(Dispatchers.IO) { settings.pending() }

    suspend fun markLogSynced(id: Long) = withContext(Dispatchers.IO) { logs.markSynced(id) }

    suspend fun markSettingSynced(key: String) = withContext(Dispatchers.IO) { settings.markSynced(key) }

    // ---- 同步侧：写回服务端结果 ----
    suspend fun markWordSynced(id: Long, now: Long = System.currentTimeMillis()) = withContext(Dispatchers.IO) {
        // If the row is gone, for example deleted in the meantime, nothing happens and no error is
        // raised.
        val e = words.byId(id) ?: return@withContext
        // 用 id 主键直接 upsert 一行（即便用户已离线编辑，state 也以服务端返回为准）
        words.upsert(e.copy(localState = "synced", localUpdatedAt = now))
    }

    suspend fun applyServerWord(remote: WordDto, now: Long = System.currentTimeMillis()) = withContext(Dispatchers.IO) {
        // Read before the upsert so that the local examples can survive the overwrite.
        val existing = words.byId(remote.id)
        // 定义类字段取服务端；但本地已有非空例句时保留本地例句。
        val entity = remoteToEntity(remote, scope(), now)
        // Local examples count as present only when the text is neither blank nor the literal
        // empty array "[]".
        val toSave = if (existing != null && existing.examplesJson.isNotBlank() && existing.examplesJson != "[]") {
            entity.copy(examplesJson = existing.examplesJson)
        } else {
            entity
        }
        words.upsert(toSave)
        // The review state is built from the unmerged entity. It differs from toSave only in
        // examplesJson, which the state does not use.
        upsertStateFromRemote(entity, remote.id)
    }

    /** 用服务端详情覆盖本地词条：本地不存在时新建，本地处于待删除状态时保留该状态。 */
    suspend fun applyServerDetail(remote: WordDetailDto, now: Long = System.currentTimeMillis()) = withContext(Dispatchers.IO) {
        // With no local row, the copy starts from a fresh WordEntity that has only id and scope
        // set. Blank remote intakeDate and createdAt then keep those defaults.
        val existing = words.byId(remote.id) ?: WordEntity(id = remote.id, userId = scope())
        val updated = existing.copy(
            lemma = remote.lemma,
            lemmaNorm = lemmaNorm(remote.lemma),
            initial = remote.initial.ifBlank { initialOf(remote.lemma) },
            meaningZh = remote.meaningZh,
            posJson = JsonHolder.json.encodeToString(ListSerializer(String.serializer()), remote.pos),
            formsJson = JsonHolder.json.encodeToString(WordForms.serializer(), remote.forms),
            formsSource = remote.formsSource,
            phonetic = remote.phonetic,
            meaningEn = remote.meaningEn,
            examplesJson = JsonHolder.json.encodeToString(ListSerializer(String.serializer()), remote.examples),
            tagsJson = JsonHolder.json.encodeToString(ListSerializer(String.serializer()), remote.tags),
            intakeDate = remote.intakeDate.ifBlank { existing.intakeDate },
            dueDate = remote.dueDate,
            stage = remote.stage,
            mastered = remote.mastered,
            createdAt = remote.createdAt.ifBlank { existing.createdAt },
            localState = if (existing.localState == "pending_delete") existing.localState else "synced",
            localUpdatedAt = now,
        )
        words.upsert(updated)
        upsertStateFromRemote(updated, remote.id)
    }

    /* ---------------- sync-side queue mutations (IO threads, explicit scope) */

    /** Swaps a temporary id for the server-assigned id in one transaction. */
    suspend fun replaceTempId(tempId: Long, serverId: Long, now: Long): Unit = withContext(Dispatchers.IO) {
        db.withTransaction {
            // Runs inside the transaction so that the temporary row is never left half-replaced if
            // the action throws.
            ReplaceTempIdAction(this@LocalStore, tempId, serverId, now)()
        }
    }

    suspend fun deleteLocalAfterPush(id: Long): Unit = withContext(Dispatchers.IO) {
        // The row is read before the transaction and handed to the action, which can then still
        // see the row's data while it deletes it. The row may be null.
        val row = words.byId(id)
        db.withTransaction { DeleteLocalAfterPush(this@LocalStore, id, row)() }
    }

    /** Moves an existing row back to a pending create under a fresh negative temp id;
     *  does nothing if the row is gone. */
    suspend fun demoteToPendingCreate(id: Long, now: Long): Unit = withContext(Dispatchers.IO) {
        val old = words.byId(id) ?: return@withContext
        // The new id is chosen before the transaction by probing the words table, so it does not
        // collide with an existing word id at that moment.
        val tmpId = negativeTempId(now)
        db.withTransaction { DemoteToPendingCreate(this@LocalStore, id, tmpId, old, now)() }
    }

    suspend fun tombstone(norm: String, scope: Long = scope()): Unit = withContext(Dispatchers.IO) {
        // The tombstone is keyed by normalized lemma and scope, and its timestamp comes from the
        // system clock, not from a caller-supplied now.
        db.tombstones().put(WordTombstoneEntity(norm, scope, System.currentTimeMillis()))
    }

    suspend fun isTombstoned(norm: String, scope: Long = scope()): Boolean = withContext(Dispatchers.IO) {
        // A norm counts as tombstoned when at least one row exists for this scope and norm.
        db.tombstones().count(scope, norm) > 0
    }

    /* ---------------- pull application */

    /**
     * Merges the remote word set into local state in one transaction and returns the counts.
     */
    suspend fun applyRemotePull(remote: List<WordDto>, complete: Boolean, now: Long): PullStats = withContext(Dispatchers.IO) {
        // Read once, so every row in the pull is written under the same scope even if the user
        // changes mid-call.
        val scope = scope()
        val skipped = Ref.IntRef()
        val inserted = Ref.IntRef()
        val updated = Ref.IntRef()
        val removed = Ref.IntRef()
        // Collects the normalized lemmas seen in the pull. The complete flag is passed along with
        // it to the row application.
        val remoteNorms = mutableSetOf<String>()

        /**
         * Counters are bumped inside the transaction; if it throws, no stats are returned.
         */
        db.withTransaction {
            applyRemotePullRows(remote, remoteNorms, scope, now, skipped = skipped, inserted = inserted, updated = updated, complete = complete, removed = removed)
        }

        // total is the size of the remote list as received, whatever the per-row outcome was.
        PullStats(inserted = inserted.element, updated = updated.element, skipped = skipped.element, removed = removed.element, total = remote.size)
    }

    /** Writes the review state for a word from a remote row, keeping the local scheduling
     *  fields where a state already exists. */
    internal suspend fun upsertStateFromRemote(row: WordEntity, wordId: Long) {
        // Runs without its own dispatcher switch or transaction. The applyServer* callers already
        // run on IO and write the word row just before calling it.
        val existing = states.byWord(wordId)
        // An existing interval is kept. Without a state, the interval is derived from the remote
        // stage, so stage 4 gives 7 days.
        val interval = existing?.intervalDays ?: intervalFromStage(row.stage)
        // A stored stability above 0 is kept. Otherwise the interval is used, capped at
        // STABILITY_MAX, so a new stage-4 state gets 7.0 unless the cap is lower.
        val stability = (existing?.stability ?: 0.0).takeIf { it > 0 } ?: interval.toDouble().coerceAtMost(LocalSrs.STABILITY_MAX)
        states.upsert(
            ReviewStateEntity(
                wordId = wordId,
                userId = row.userId,
                dueDate = row.dueDate ?: existing?.dueDate ?: "",
                intervalDays = interval,
                stability = stability,
                ease = existing?.ease ?: LocalSrs.DEFAULT_EASE,
                stage = row.stage,
                repetitions = existing?.repetitions ?: 0,
                lapses = existing?.lapses ?: 0,
                updatedAt = row.updatedAt.ifBlank { existing?.updatedAt ?: "" },
            )
        )
    }

    /**
     * Out-of-range stages are clamped first, so stage -3 maps to 0 days and stage 9 maps to 60
     * days, like stage 7.
     */
    private fun intervalFromStage(stage: Int): Int = when (stage.coerceIn(0, 7)) {
        0 -> 0; 1 -> 1; 2 -> 2; 3 -> 4; 4 -> 7; 5 -> 15; 6 -> 30; else -> 60
    }

    // ---- Queue engine: builds a review queue from the local database ----
    suspend fun buildQueue(
        mode: String,
        initials: String?,
        limit: Int?,
        newLimit: Int?,
        today: String,
    ): QueueData = withContext(Dispatchers.IO) {
        val scope = scope()
        // Loads every word in the scope. The initial filter is applied in memory further down.
        val words = this@LocalStore.words.all(scope)
        val wordsById = words.associateBy { it.id }
        val stateByWord: Map<Long, ReviewStateEntity> =
            states.all(scope).associateBy { it.wordId }

        // Splits on commas and trims each part, so "A, b,,c" becomes the set {a, b, c}. A null or
        // empty argument means no filter.
        val initialSet = initials
            ?.split(',')
            ?.map { it.trim().lowercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet() ?: emptySet()

        // Counts today's intake across all words, not only those matching the initial filter.
        val intakeCount = words.count { it.intakeDate == today }
        // The stored limits are parsed as decimals and truncated, so "25.7" gives 25. A missing or
        // unparsable value falls back to the defaults, and the review limit is held to 1..500.
        val dailyNewLimit = (settingValue("daily_new_limit")?.toDoubleOrNull()?.toInt() ?: DEFAULT_NEW_LIMIT).coerceAtLeast(0)
        val dailyReviewLimit = (settingValue("daily_review_limit")?.toDoubleOrNull()?.toInt() ?: DEFAULT_REVIEW_LIMIT).coerceIn(1, 500)
        // An explicit newLimit or limit argument overrides the setting. An explicit limit may go
        // up to 10000, beyond the setting's 500.
        val cappedNewLimit = (newLimit ?: dailyNewLimit).coerceAtLeast(0)
        val safeLimit = (limit ?: dailyReviewLimit).coerceIn(1, 10000)

        val filtered = words.filter { initialSet.isEmpty() || it.initial in initialSet }

        // Review-state fields take precedence over the word row. Without a state, ease falls back
        // to the default and the counters fall back to 0.
        val cards = filtered.map { entity ->
            val state = stateByWord[entity.id]
            QueueCandidate(
                wordId = entity.id,
                dueDate = state?.dueDate ?: entity.dueDate ?: "",
                stage = state?.stage ?: entity.stage,
                ease = state?.ease ?: LocalSrs.DEFAULT_EASE,
                repetitions = state?.repetitions ?: 0,
                lapses = state?.lapses ?: 0,
                mastered = entity.mastered,
                createdAt = entity.createdAt,
            )
        }

        // The final string argument combines today and the scope, so for scope 42 it ends in
        // ":u42".
        val queueItems = buildLocalQueue(cards, today, cappedNewLimit, safeLimit, intakeCount, mode, "$today:u$scope")
        // Never-studied, non-mastered words count as new
        val newWords = cards.filter { it.mastered != 1 && it.stage == 0 && it.repetitions == 0 && it.lapses == 0 }
        val newWordIds = newWords.map { it.wordId }.toSet()
        // Due dates are compared as strings, which orders ISO yyyy-MM-dd dates by day. New words
        // are excluded from both due counts.
        val dueCount = cards.count { it.mastered != 1 && it.wordId !in newWordIds && it.dueDate < today }
        val todayCount = cards.count { it.mastered != 1 && it.wordId !in newWordIds && it.dueDate == today }

        // Queue items whose word is no longer loaded are dropped. meaningZh is filled only for
        // meaning2word and lemma only for word2meaning, so each card carries just its prompt side.
        val returnedCards = queueItems.mapNotNull { item ->
            val w = wordsById[item.wordId] ?: return@mapNotNull null
            ReviewCardDto(
                wordId = w.id,
                quizType = item.quizType,
                meaningZh = if (item.quizType == "meaning2word") w.meaningZh else "",
                pos = posList(w),
                hintInitial = w.initial.uppercase(),
                lemma = if (item.quizType == "word2meaning") w.lemma else null,
            )
        }

        // Items are counted by the bucket label buildLocalQueue assigned. Anything other than
        // "new" counts as review.
        val batchNew = queueItems.count { it.bucket == "new" }
        val batchReview = queueItems.count { it.bucket != "new" }

        // The per-initial counts cover every word in the scope, sorted by initial, whatever filter
        // was applied.
        val byInitial = JsonArray(
            words.groupingBy { it.initial }.eachCount().toSortedMap().map { (ini, cnt) ->
                buildJsonObject { put("initial", ini); put("count", cnt) }
            }
        )
        val deckStats = buildJsonObject {
            put("newTotal", newWords.size)
            put("newInBatch", batchNew)
            put("reviewInBatch", batchReview)
            // Held at 0 or above, so a batch can never report a negative number of remaining new
            // words.
            put("remainingNew", (newWords.size - batchNew).coerceAtLeast(0))
            put("dailyNewLimit", dailyNewLimit)
            put("dailyReviewLimit", dailyReviewLimit)
        }

        QueueData(
            sessionId = "local-${UUID.randomUUID()}",
            cards = returnedCards,
            counts = QueueCounts(dueCount, todayCount, newWords.size, returnedCards.size),
            limits = QueueLimits(cappedNewLimit, safeLimit),
            filters = buildJsonObject {
                put("mode", mode)
                // Both keys receive the same sorted list of requested initials.
                put("initials", JsonArray(initialSet.sorted().map { JsonPrimitive(it) }))
                put("appliedInitials", JsonArray(initialSet.sorted().map { JsonPrimitive(it) }))
                put("local", true)
            },
            availableInitials = byInitial,
            pacing = deckStats,
        )
    }

    // 兼容旧调用方：直接写入一条本地复习日志，返回新行 id
    suspend fun insertLegacyLog(body: GradeBody, now: Long): Long = withContext(Dispatchers.IO) {
        // The constructor arguments are positional. Their order must match the
        // ReviewLogLocalEntity constructor, with 0L first and the scope and session after now.
        logs.insert(
            ReviewLogLocalEntity(
                0L,
                body.wordId,
                body.grade,
                body.judge,
                body.answerRaw,
                body.latencyMs,
                now,
                0,
                scope(),
                body.sessionId,
                body.quizType
            )
        )
    }

    // 离线批改：读取单词与复习状态，本地计算下一状态与 pace，在事务中落库并返回批改结果
    suspend fun gradeLocally(
        body: GradeBody,
        today: String,
        now: Long
    ): GradeData = withContext(Dispatchers.IO) {
        // Word and state are read outside the transaction, and the next state is computed from
        // these reads.
        val sc = scope()
        val w = words.byId(body.wordId)
        val s = states.byWord(body.wordId)
        // 兜底起点 last state
        val last = LocalSrsState(
            stage = s?.stage ?: w?.stage ?: 0,
            ease = s?.ease ?: LocalSrs.DEFAULT_EASE,
            intervalDays = s?.intervalDays ?: 0,
            stability = s?.stability ?: 0.0,
            repetitions = s?.repetitions ?: 0,
            lapses = s?.lapses ?: 0,
            dueDate = s?.dueDate ?: w?.dueDate ?: "",
            mastered = w?.mastered ?: 0
        )
        // The match is exact, so an unknown or differently cased grade such as "AGAIN" is treated
        // as "good".
        val g = body.grade.takeIf { it in setOf("again", "hard", "good", "easy") } ?: "good"
        // Reads the key that KEY_SRS_PACE names and clamps it. A missing or non-numeric value uses
        // DEFAULT_PACE.
        val paceParam = meta.get("srs_pace")?.toDoubleOrNull()?.let { LocalSrs.clampPace(it) } ?: LocalSrs.DEFAULT_PACE

        val next = LocalSrs.applyGrade(last, g, today, paceParam)
        // The pace is updated from the pace before this grade, not from the result of applyGrade.
        val nextPace = LocalSrs.updatePace(paceParam, g)

        // Log, state, word and pace commit together, so a failure leaves none of them written.
        db.withTransaction { GradeLocallyAction(w, this@LocalStore, body, sc, next, nextPace, g, now)() }

        // The session id is part of the key, so the same word can be requeued once again in a new
        // session.
        val key = "${body.sessionId}:${body.wordId}:${body.quizType}"
        // Only the first "again" for a given session, word and quiz type is requeued, because add
        // returns false once the key is present. The set lives as long as this LocalStore.
        val requeue = g == "again" && requeuedKeys.add(key)
        GradeData(
            state = ReviewStateDto(next.stage, next.ease, next.intervalDays, next.dueDate, next.mastered),
            correct = g != "again",
            shouldRequeue = requeue,
        )
    }

    // ---- dashboard -------------------------------------------------------
    suspend fun dashboard(today: String): DashboardData = withContext(Dispatchers.IO) {
        val s = scope()
        val all = words.all(s)
        val stateById = states.all(s).associateBy { it.wordId }

        // A word is fresh when its effective stage, repetitions and lapses are all zero. Mastery
        // is not checked here.
        fun isFresh(w: WordEntity): Boolean {
            val st = stateById[w.id]
            val stage = st?.stage ?: w.stage; val reps = st?.repetitions ?: 0; val lapses = st?.lapses ?: 0
            return stage == 0 && reps == 0 && lapses == 0
        }
        // The review state's due date wins. Without one, the word's due date is used, and "" is
        // the last fallback.
        fun dueOf(w: WordEntity): String = stateById[w.id]?.dueDate ?: w.dueDate ?: ""

        // Overdue requires a non-empty due date earlier than today. Mastered and fresh words never
        // count as overdue or due today.
        val dueCount = all.count { it.mastered != 1 && !isFresh(it) && dueOf(it).isNotEmpty() && dueOf(it) < today }
        val dueTodayCount = all.count { it.mastered != 1 && !isFresh(it) && dueOf(it) == today }
        val masteredCount = all.count { it.mastered == 1 }
        val todayIntakeCount = all.count { it.intakeDate == today }
        // Counts non-mastered words taken in before today, ignoring words with an empty intake
        // date.
        val beforeTodayIntakeCount = all.count { it.intakeDate.isNotEmpty() && it.intakeDate < today && it.mastered != 1 }

        // The window starts at local midnight 29 days back, so it covers 30 calendar days
        // including today.
        val from = startOfDay(LocalDate.parse(today).minusDays(29).toString())
        val recentLogs = logs.since(s, from)
        // Logs are grouped by their local calendar date, which lines up with the yyyy-MM-dd form
        // of today.
        val logsByDay = recentLogs.groupBy { isoDate(it.reviewedAt) }
        val todayLogs = logsByDay[today].orEmpty()
        // Learned counts distinct words, while reviews count every log, so one word graded three
        // times gives 1 and 3.
        val reviewedTodayCount = todayLogs.map { it.wordId }.distinct().size
        val reviewCountToday = todayLogs.size
        val correct = todayLogs.count { it.grade != "again" }
        // Null when there were no reviews today. For example, 8 non-again logs out of 10 gives
        // 0.8.
        val accuracyToday = if (todayLogs.isEmpty()) null else correct.toDouble() / todayLogs.size

        val stageDistribution = all.groupingBy { (stateById[it.id]?.stage ?: it.stage) }.eachCount().toSortedMap()
            .map { (k, v) -> StageCount(k, v) }

        // Keyed on the stored initial as saved.
        val initialDistribution = InitialGrouping(all).eachCount()

        // Ordered oldest first: delta 6 is six days ago and delta 0 is today.
        val last7Days = (6 downTo 0).map { delta ->
            val day = LocalDate.parse(today).minusDays(delta.toLong()).toString()
            val dayLogs = logsByDay[day].orEmpty()
            DayPoint(date = day, reviews = dayLogs.size, intake = all.count { it.intakeDate == day })
        }

        // Thirty cells, oldest first. Days without logs get 0.
        val activity30 = (29 downTo 0).map { delta ->
            val day = LocalDate.parse(today).minusDays(delta.toLong()).toString()
            HeatCell(day, logsByDay[day]?.size ?: 0)
        }

        // streak: consecutive days of at least 1 review ending today (or yesterday)
        var streak = 0
        // If today has no logs yet, counting starts from yesterday, so an unbroken run is not
        // reported as 0 before the first review of the day.
        var cursorDate = LocalDate.parse(today)
        if (logsByDay[today].isNullOrEmpty()) cursorDate = cursorDate.minusDays(1)
        // Stops at the first day without logs. With no logs today, logs yesterday and the day
        // before, and none three days ago, the streak is 2. logsByDay holds only the fetched 30
        // days, so the count is at most 30.
        while (streak < 3655) {
            if (logsByDay[cursorDate.toString()].isNullOrEmpty()) break
            streak += 1
            cursorDate = cursorDate.minusDays(1)
        }

        DashboardData(
            date = today, todayIntake = todayIntakeCount, todayLearned = reviewedTodayCount,
            todayReviews = reviewCountToday, todayAccuracy = accuracyToday, dueToday = dueTodayCount,
            overdue = dueCount, mastered = masteredCount,
            total = all.size, backfilledCount = beforeTodayIntakeCount, streak = streak,
            stageDistribution = stageDistribution,
            initialDistribution = initialDistribution.toSortedMap(), heatmap = activity30, recent7Days = last7Days,
        )
    }

    // ---- settings --------------------------------------------------------
    suspend fun settingValue(key: String): String? = withContext(Dispatchers.IO) {
        // Returns the decoded scalar, so a stored "\"25\"" comes back as 25 and a stored JSON
        // number 25 also comes back as "25".
        settings.get(key)?.valueJson?.let { decodeScalar(it) }
    }

    /** All settings as their raw stored values, keyed by setting key. */
    suspend fun settingsSnapshot(): Map<String, String?> = withContext(Dispatchers.IO) {
        // Values stay in their raw stored JSON form, unlike settingValue.
        settings.all().associate { it.key to it.valueJson }
    }

    suspend fun putSetting(key: String, value: String, now: Long) {
        withContext(Dispatchers.IO) {
            // The last field 0 marks the value for upload, while applyRemoteSettings writes 1.
            settings.put(SettingKvEntity(key, encodeScalar(value), now, 0))
        }
    }

    /** Applies server settings locally without marking them for upload. */
    suspend fun applyRemoteSettings(values: Map<String, String>, now: Long) {
        withContext(Dispatchers.IO) {
            // All server values are written together or not at all; a key with a local pending
            // edit keeps the local value.
            db.withTransaction { applyRemoteSettingsRows(values, now) }
        }
    }

    // Returns the JSON primitive's content, or the raw text when it is not valid JSON.
    private fun decodeScalar(raw: String): String {
        // Blank input gives an empty result without parsing.
        if (raw.isBlank()) return ""
        return try {
            // Arrays and objects make jsonPrimitive throw. The catch then returns the raw text, so
            // "[1,2]" comes back unchanged.
            JsonHolder.json.parseToJsonElement(raw).jsonPrimitive.content
        } catch (e: Throwable) {
            raw
        }
    }

    /**
     * Wraps the text as a JSON string, so abc is stored as "abc" with quotes. If encoding fails,
     * an empty JSON string is stored.
     */
    internal fun encodeScalar(value: String): String =
        try {
            JsonHolder.json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(value))
        } catch (e: Throwable) {
            "\"\""
        }

    suspend fun metaValue(key: String): String? = withContext(Dispatchers.IO) { meta.get(key) }

    suspend fun putMeta(key: String, value: String): Unit = withContext(Dispatchers.IO) {
        meta.put(SyncMetaEntity(key, value))
    }

    /**
     * A missing or non-numeric value gives null.
     */
    suspend fun lastFullSyncAt(): Long? = metaValue("last_full_sync_at")?.toLongOrNull()

    suspend fun markFullSync(at: Long): Unit = withContext(Dispatchers.IO) {
        // The literal key here is the same one KEY_LAST_FULL_SYNC names, and it is the key
        // lastFullSyncAt reads.
        meta.put(SyncMetaEntity("last_full_sync_at", at.toString()))
        // A successful full sync clears the previous sync error.
        meta.remove("last_error")
    }

    suspend fun markSyncError(message: String): Unit = withContext(Dispatchers.IO) {
        // Only the first 300 characters of the message are stored.
        meta.put(SyncMetaEntity("last_error", message.take(300)))
    }

    /**
     * Reads and writes use the literal "cursor", the same key KEY_CURSOR names.
     */
    suspend fun cursor(): String? = metaValue("cursor")

    suspend fun setCursor(value: String) = putMeta("cursor", value)

    /**
     * Re-points stored rows from user [from] to user [to].
     */
    suspend fun retargetUser(from: Long, to: Long): Unit = withContext(Dispatchers.IO) {
        // The action receives both ids and this store and is invoked directly on the IO
        // dispatcher.
        RetargetUserAction(from, to, this@LocalStore)()
    }

    /** Wipes the cached rows of the current scope. */
    suspend fun clearAll(): Unit = withContext(Dispatchers.IO) { clearScopeRows(scope()) }

    // Deletes the rows of the given scope in one transaction, then forgets the requeued keys.
    suspend fun clearScopeRows(targetScope: Long): Unit = withContext(Dispatchers.IO) {
        // requeuedKeys is cleared only after the transaction returns, so a failed wipe keeps them.
        // The whole set is cleared, not only this scope's keys.
        db.withTransaction { clearScopeRowsInTransaction(targetScope) }
        requeuedKeys.clear()
    }

    suspend fun resetForAccountSwitch() {
        // Wipes the scope current at call time, so it must run before userIdProvider starts
        // returning the new account.
        clearAll()
    }

    // ---- aggregates ----
    suspend fun initialCounts(): Map<String, Int> = withContext(Dispatchers.IO) { initialCounts(scope()) }

    /**
     * Keeps a fixed order, a through z followed by "#", with every bucket starting at 0, so
     * letters without words still appear.
     */
    private suspend fun initialCounts(scope: Long): Map<String, Int> {
        val out = LinkedHashMap<String, Int>()
        for (c in 'a'..'z') out[c.toString()] = 0
        out["#"] = 0
        for (row in words.initialCounts(scope)) {
            val key = row.initial.lowercase()
            // Anything that is not a single ASCII letter after lowercasing goes to "#". "B" counts
            // under b, while "ab", "" and "é" count under "#".
            val bucket = if (key.length == 1 && key[0] in 'a'..'z') key else "#"
            out[bucket] = (out[bucket] ?: 0) + row.n
        }
        return out
    }

    /**
     * Stored JSON that fails to decode gives an empty list instead of throwing. tagsList and
     * formsValue fall back the same way, formsValue to a default WordForms.
     */
    private fun posList(w: WordEntity): List<String> =
        runCatching {
            JsonHolder.json.decodeFromString(ListSerializer(String.serializer()), w.posJson)
        }.getOrElse { emptyList() }

    private fun tagsList(w: WordEntity): List<String> =
        runCatching {
            JsonHolder.json.decodeFromString(ListSerializer(String.serializer()), w.tagsJson)
        }.getOrElse { emptyList() }

    private fun formsValue(w: WordEntity): WordForms =
        runCatching {
            JsonHolder.json.decodeFromString(WordForms.serializer(), w.formsJson)
        }.getOrElse { WordForms() }

    /**
     * A blank updatedAt is sent as null. Stage and due date come from the word row only, not from
     * the review state.
     */
    private fun WordEntity.toDto() = WordDto(
        id = id,
        lemma = lemma,
        initial = initial,
        pos = posList(this),
        meaningZh = meaningZh,
        phonetic = phonetic,
        forms = formsValue(this),
        formsSource = formsSource,
        tags = tagsList(this),
        stage = stage,
        dueDate = dueDate,
        mastered = mastered,
        intakeDate = intakeDate,
        createdAt = createdAt,
        updatedAt = updatedAt.ifBlank { null },
    )

    /**
     * The review state overrides stage, and its due date fills both dueDate and nextDue. Examples
     * are always sent empty.
     */
    private fun WordEntity.toDetailDto(
        state: ReviewStateEntity?,
        history: List<ReviewHistoryEntry>,
    ) = WordDetailDto(
        id = id,
        lemma = lemma,
        initial = initial,
        pos = posList(this),
        meaningZh = meaningZh,
        phonetic = phonetic,
        forms = formsValue(this),
        formsSource = formsSource,
        tags = tagsList(this),
        stage = state?.stage ?: stage,
        dueDate = state?.dueDate ?: dueDate,
        mastered = mastered,
        intakeDate = intakeDate,
        createdAt = createdAt,
        meaningEn = meaningEn,
        examples = emptyList(),
        nextDue = state?.dueDate ?: dueDate,
        reviewHistory = history,
    )

    /**
     * parseCreateItem never sets phonetic, so it always stays null here.
     */
    internal data class ParsedCreate(
        val lemma: String,
        val meaning: String,
        val pos: List<String>,
        val phonetic: String? = null,
        val intakeDate: String? = null,
    )

    /** Builds a create request from an explicit lemma, or else by parsing the raw line. */
    internal fun parseCreateItem(item: CreateItem): ParsedCreate {
        val lemma = item.lemma?.trim() ?: ""
        if (lemma.isNotEmpty()) {
            return ParsedCreate(
                lemma = WordsParse.normalizeLemma(lemma),
                meaning = item.meaning ?: "",
                pos = item.pos ?: emptyList(),
                intakeDate = item.intakeDate,
            )
        }
        val raw = item.raw?.trim() ?: ""
        if (raw.isEmpty()) {
            return ParsedCreate("", "", emptyList(), intakeDate = item.intakeDate)
        }
        val p = WordsParse.parseLine(raw)
        // pos found in the raw line beats the item's pos, and a date found in the line beats the
        // item's intakeDate.
        val pos = p.pos.ifEmpty { item.pos ?: emptyList() }
        return ParsedCreate(
            lemma = p.lemma,
            meaning = p.meaning,
            pos = pos,
            intakeDate = p.intakeDate ?: item.intakeDate,
        )
    }

    /** Negative temp id derived from [now], stepping down past ids already taken by a word. */
    internal suspend fun negativeTempId(now: Long): Long {
        // Scales now by 1000 and steps down while the id is taken. For example, now 5 starts at
        // -5000 and moves to -5001 if that id exists. A now of 0 yields 0.
        var id = -(abs(now) * 1000)
        while (words.byId(id) != null && id < 0) id -= 1
        return id
    }

    companion object {
        const val DEFAULT_NEW_LIMIT = 20
        const val DEFAULT_REVIEW_LIMIT = 200
        const val KEY_CURSOR = "cursor"
        const val KEY_LAST_ERROR = "last_error"
        const val KEY_LAST_FULL_SYNC = "last_full_sync_at"
        const val KEY_SRS_PACE = "srs_pace"

        /**
         * Returns local midnight in the device zone as epoch milliseconds, the bound that
         * dashboard passes to logs.since.
         */
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        /**
         * Converts to the local calendar date in the device zone as yyyy-MM-dd, the same form as
         * the today strings it is compared with.
         */
        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()

        /**
         * Instant.toString gives an ISO-8601 instant in UTC with a trailing Z, not a local date.
         */
        fun isoNow(): String = Instant.now().toString()
    }
}
