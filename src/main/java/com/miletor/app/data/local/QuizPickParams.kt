/*
 * Holds the constants that shape pickQuizType and the hashing helpers. Stage-band weights, the
 * previous-type penalty and the balance pullbacks set how the question type is chosen, and the Int
 * constants feed seedToInt32 and hash01, whose multiplications wrap on overflow.
 */
package com.miletor.app.data.local

/** 选题算法的可调参数（全部集中在一处以便调参）。 */
object QuizPickParams {
    // ---- 类型穿插（阶段感知）----
    const val WEAK_WEIGHT: Double = 2.0
    const val MID_WEIGHT: Double = 1.4
    const val STRONG_WEIGHT: Double = 1.0
    /**
     * Stage bands are inclusive upper bounds: stage 1 or below uses WEAK_WEIGHT, stages 2 and 3
     * use MID_WEIGHT, and anything higher uses STRONG_WEIGHT.
     */
    const val WEAK_STAGE_MAX: Int = 1
    const val MID_STAGE_MAX: Int = 3
    // ---- 自适应调控 ----
    /** 同一题型最多连续多少次，达到后改出另一种。 */
    const val MAX_CONSECUTIVE: Int = 2

    /** 平衡软回调斜率：两种题型计数差越大，回调越强。 */
    const val BALANCE_SOFT_SLOPE: Double = 0.25

    /** 平衡硬回调：差距达到该值时直接定型，不再加权抽取。 */
    const val BALANCE_HARD_DIFF: Int = 3

    /** 避免与上一道相同的降温：上一道题型占位的权重乘以该系数（<1 表示倾向换一个）。 */
    const val PREV_SAME_PENALTY: Double = 0.35

    /** 不受阶段影响的那一类题型的基础占位权重。 */
    const val WORD2MEANING_BASE_WEIGHT: Double = 1.0

    // ---- FNV-1a 与哈希混合常量（Int 带符号形式）----
    const val FNV_OFFSET_BASIS: Int = -2128831035 // uint32 0x811C9DC5 的带符号形式

    const val FNV_PRIME: Int = 16777619 // 0x01000193

    const val HASH_MUL_SEED: Int = 73856093 // 0x0466F45D

    const val HASH_MUL_INDEX: Int = 19349663 // 0x0127409F

    const val HASH_MUL_WORD_ID: Int = 83492791 // 0x04F9FFB7
    const val HASH_MIX_1: Int = -2048144789 // 0x85ebca6b（混合常量）

    const val HASH_MIX_2: Int = -0x3D4D51CB // 0xc2b2ae35（混合常量）
}
