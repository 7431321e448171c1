package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/** 词包下候选词响应数据 */
@Serializable
data class WordPackCandidatesData(
    val items: List<WordPackCandidate> = emptyList(),
    val total: Int = 0,
    val filtered: Int = 0,
    val countsByInitial: Map<String, Int>? = null
)
