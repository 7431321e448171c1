/*
 * Maps an interval in days to a stage from 0 to 7 by scanning an ascending table of thresholds.
 */
package com.miletor.app.data.local

/**
 * 记忆阶段：由间隔天数（截断到 0..180）按阈值表派生，
 * 取满足 days >= 下限天数的最高阶段（0-7）。
 */
object Stages {
    private val DEFS: List<Pair<Int, Int>> = listOf(
        0 to 0,
        1 to 1,
        2 to 2,
        3 to 4,
        4 to 7,
        5 to 15,
        6 to 30,
        7 to 60,
    )

    fun deriveStage(intervalDays: Int): Int {
        val days = intervalDays.coerceIn(0, LocalSrs.INTERVAL_MAX)
        var stage = 0
        for ((s, minDays) in DEFS) {
            // The thresholds ascend, so the last match wins: 10 days passes the threshold of 7 but
            // not 15, which gives stage 4.
            if (days >= minDays) stage = s
        }
        return stage
    }
}
