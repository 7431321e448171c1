package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/** reveal 接口返回的 data */
@Serializable
data class RevealData(
    val lemma: String = "",
    val phonetic: String? = null,
    val pos: List<String> = emptyList(),
    val forms: WordForms = WordForms(),
    val formsSource: String = "rule",
    val meaningZh: String = "",
    val examples: List<String> = emptyList(),
    val stage: Int = 0,
    val nextDue: String? = null,
    val mastered: Int = 0
)
