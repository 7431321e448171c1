package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * 单词记录的传输对象（JSON via kotlinx.serialization）。
 * 字段名即 JSON 键名。
 */
@Serializable
data class WordDto(
    val id: Long,
    val lemma: String,
    val initial: String,
    val pos: List<String> = emptyList(),
    val meaningZh: String,
    val phonetic: String? = null,
    val forms: WordForms = WordForms(),
    val formsSource: String = "rule",
    val tags: List<String> = emptyList(),
    val stage: Int = 0,
    val dueDate: String? = null,
    val mastered: Int = 0,
    val intakeDate: String = "",
    val createdAt: String = "",
    val updatedAt: String? = null,
)
