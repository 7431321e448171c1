package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * wordId, quizType and meaningZh are required; other fields fall back to defaults when absent.
 */
@Serializable
data class ReviewCardDto(
    val wordId: Long,
    val quizType: String,
    val meaningZh: String,
    val pos: List<String> = emptyList(),
    val hintInitial: String = "",
    val lemma: String? = null,
    val phonetic: String? = null,
) {
    /** What the card asks: the meaning for meaning2word, otherwise the lemma. */
    val prompt: String get() = if (quizType == "meaning2word") meaningZh else lemma ?: ""
}
