package com.miletor.app.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 词库词条。数组/个性化形变存 JSON 串。
 */
@Entity(tableName = "words", indices = [Index("lemma_norm"), Index("intake_date"), Index("stage")])
data class WordEntity(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "user_id", defaultValue = "0") val userId: Long = 0,
    val lemma: String = "",
    @ColumnInfo(name = "lemma_norm", defaultValue = "") val lemmaNorm: String = "",
    @ColumnInfo(defaultValue = "#") val initial: String = "#",
    @ColumnInfo(name = "meaning_zh", defaultValue = "") val meaningZh: String = "",
    @ColumnInfo(name = "pos_json", defaultValue = "[]") val posJson: String = "[]",
    @ColumnInfo(name = "forms_json", defaultValue = "{}") val formsJson: String = "{}",
    val phonetic: String? = null,
    @ColumnInfo(name = "meaning_en") val meaningEn: String? = null,
    @ColumnInfo(name = "tags_json", defaultValue = "[]") val tagsJson: String = "[]",
    @ColumnInfo(name = "intake_date", defaultValue = "") val intakeDate: String = "",
    @ColumnInfo(name = "due_date") val dueDate: String? = null,
    @ColumnInfo(defaultValue = "0") val stage: Int = 0,
    @ColumnInfo(defaultValue = "0") val mastered: Int = 0,
    @ColumnInfo(defaultValue = "0") val archived: Int = 0,
    @ColumnInfo(name = "created_at", defaultValue = "") val createdAt: String = "",
    @ColumnInfo(name = "updated_at", defaultValue = "") val updatedAt: String = "",
    @ColumnInfo(name = "local_state", defaultValue = "synced") val localState: String = "synced",
    @ColumnInfo(name = "local_updated_at", defaultValue = "0") val localUpdatedAt: Long = 0,
    @ColumnInfo(name = "forms_source", defaultValue = "rule") val formsSource: String = "rule",
    @ColumnInfo(name = "examples_json", defaultValue = "[]") val examplesJson: String = "[]",
)
