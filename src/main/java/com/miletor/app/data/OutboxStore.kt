/*
 * Keeps pending grading requests as one JSON list in private SharedPreferences. Each change reads
 * the whole list, edits it and writes it back. Entries are matched by session, word and quiz type,
 * so add replaces an earlier entry with the same key and remove drops it.
 */
package com.miletor.app.data

import android.content.Context
import android.content.SharedPreferences
import com.miletor.app.data.remote.GradeBody
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 离线评分请求队列。
 * 用 SharedPreferences 持久化 JSON 数组。
 */
class OutboxStore(context: Context) {
    private val prefs = context.getSharedPreferences("miletor_outbox", Context.MODE_PRIVATE)
    private val serializer = ListSerializer(GradeBody.serializer())

    fun pending(): List<GradeBody> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // An unreadable stored value gives an empty queue instead of throwing, and the next add
        // overwrites it.
        return runCatching { Json.decodeFromString(serializer, raw) }.getOrDefault(emptyList())
    }

    fun size(): Int = pending().size

    /**
     * 入队去重：同一个“会话+词+题型”在队列里只保留最新的一份。
     */
    @Synchronized
    fun add(body: GradeBody) {
        val list = pending().toMutableList()
        // Dropping the match before appending moves a re-added request to the end.
        list.removeAll { it.sessionId == body.sessionId && it.wordId == body.wordId && it.quizType == body.quizType }
        list.add(body)
        persist(list)
    }

    /** 移除与指定条目“会话+词+题型”相同的条目 */
    @Synchronized
    fun remove(body: GradeBody) {
        val list = pending().toMutableList()
        list.removeAll { it.sessionId == body.sessionId && it.wordId == body.wordId && it.quizType == body.quizType }
        persist(list)
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private fun persist(list: List<GradeBody>) {
        prefs.edit().putString(KEY, Json.encodeToString(serializer, list)).apply()
    }

    private companion object {
        const val KEY = "queue"
    }
}
