package com.miletor.app.data.local

import com.miletor.app.data.JsonHolder
import com.miletor.app.data.db.ReviewLogLocalEntity
import com.miletor.app.data.db.SettingKvEntity
import com.miletor.app.data.db.WordEntity
import com.miletor.app.data.remote.WordDetailDto
import com.miletor.app.data.remote.WordDto
import com.miletor.app.data.remote.WordForms
import com.miletor.app.data.sync.remoteToEntity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/**
 * 集中封装本地数据访问。DAO 调用都切到 Dispatchers.IO。
 */
class LocalStore(
    private val db: AppDatabase,
    private val session: SessionManager,
) {
    private val words = db.wordDao()
    private val logs = db.reviewLogDao()
    private val settings = db.settingDao()

    /**
     * This is read on every call, so a user switch changes the scope of later calls right away.
     */
    fun scope(): Long = session.activeUserId

    companion object {
        /** 本地时区下该日期零点的毫秒时间戳。 */
        fun startOfDay(date: String): Long =
            LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

        /**
         * This uses the same system zone as startOfDay, so it returns that day's date only while
         * the zone is unchanged.
         */
        fun isoDate(epochMs: Long): String =
            Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()).toLocalDate().toString()

        /**
         * Instant.toString yields an ISO-8601 UTC timestamp ending in Z, not local time.
         */
        fun isoNow(): String = Instant.now().toString()
    }

    // ---- 同步侧：读取待上传数据 ----
    suspend fun unsyncedLogs(limit: Int): List<ReviewLogLocalEntity> =
        withContext(Dispatchers.IO) { logs.unsynced(scope(), limit) }

    suspend fun pendingSettings(): List<SettingKvEntity> =
        withContext(Dispatchers.IO) { settings.pending() }

    suspend fun markLogSynced(id: Long) = withContext(Dispatchers.IO) { logs.markSynced(id) }

    suspend fun markSettingSynced(key: String) = withContext(Dispatchers.IO) { settings.markSynced(key) }

    // ---- 同步侧：写回服务端结果 ----
    suspend fun markWordSynced(id: Long, now: Long = System.currentTimeMillis()) = withContext(Dispatchers.IO) {
        // A row that no longer exists locally is skipped rather than recreated from only an id.
        val e = words.byId(id) ?: return@withContext
        // 用 id 主键直接 upsert 一行（即便用户已离线编辑，state 也以服务端返回为准）
        words.upsert(e.copy(localState = "synced", updatedAt = now))
    }

    suspend fun applyServerWord(remote: WordDto, now: Long = System.currentTimeMillis()) = withContext(Dispatchers.IO) {
        val existing = words.byId(remote.id)
        // 定义类字段取服务端；但本地已有非空例句时保留本地例句。
        val entity = remoteToEntity(remote, scope(), now)
        // Both a blank string and the literal "[]" count as no local examples, so server examples
        // are used in those cases.
        val toSave = if (existing != null && existing.examplesJson.isNotBlank() && existing.examplesJson != "[]") {
            entity.copy(examplesJson = existing.examplesJson)
        } else {
            entity
        }
        words.upsert(toSave)
        upsertStateFromRemote(entity, remote.id)
    }

    /** 用服务端详情覆盖本地词条：本地不存在时新建，本地处于待删除状态时保留该状态。 */
    suspend fun applyServerDetail(remote: WordDetailDto, now: Long = System.currentTimeMillis()) = withContext(Dispatchers.IO) {
        // When no local row exists, a fresh entity is created for the current user so the server
        // detail can fill it.
        val existing = words.byId(remote.id) ?: WordEntity(id = remote.id, userId = scope())
        // Blank server values for intakeDate, initial and createdAt fall back to the local or
        // derived value instead of wiping it.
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
            updatedAt = now,
        )
        words.upsert(updated)
        upsertStateFromRemote(updated, remote.id)
    }

}
