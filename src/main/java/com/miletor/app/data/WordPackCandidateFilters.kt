package com.miletor.app.data

/** 候选词检索参数：关键词 / 首字母 / 阶段 / 掌握度筛选与分页。 */
data class WordPackCandidateFilters(
    val q: String? = null,
    val initial: String? = null,
    val stage: Int? = null,
    val mastered: Int? = null,
    val limit: Int = 50,
    val offset: Int = 0,
)
