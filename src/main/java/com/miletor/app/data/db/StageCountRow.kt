package com.miletor.app.data.db

/** 阶段进度：阶段 × 词数。 */
data class StageCountRow(val stage: Int, val n: Int)
