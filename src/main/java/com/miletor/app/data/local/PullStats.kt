package com.miletor.app.data.local

/** 拉取统计。 */
data class PullStats(
    val inserted: Int,
    val updated: Int,
    val skipped: Int,
    val removed: Int,
    val total: Int,
)
