/*
 * A kotlinx.serialization record that holds the fields of one word.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only wordId and lemma are required; any other field missing from the input takes its default on
 * decoding.
 */
@Serializable
data class WordPackCandidate(
    val wordId: Long,
    val lemma: String,
    val pos: List<String> = emptyList(),
    val meaningZh: String = "",
    val stage: Int = 0,
    val mastered: Int = 0,
    val alreadyInPack: Boolean = false,
)
