/*
 * Carries one word's details, decoded by kotlinx.serialization: its lemma, Chinese meaning, forms,
 * tags and review scheduling data.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id, lemma, initial and meaningZh have no default, so decoding fails when one is absent; any
 * other missing field takes its default.
 */
@Serializable
data class WordDetailDto(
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
    val meaningEn: String? = null,
    val examples: List<String> = emptyList(),
    val nextDue: String? = null,
    val reviewHistory: List<ReviewHistoryEntry> = emptyList()
)
