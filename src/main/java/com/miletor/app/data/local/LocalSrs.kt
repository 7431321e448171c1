/*
 * Applies one grade (again, hard, good or easy) to a card's review state and returns a new
 * LocalSrsState without touching the input. It cleans up non-finite or negative fields, updates
 * ease and stability for the grade, and sets the interval to pace times stability. Stage, due date
 * and the mastered flag all follow from that interval. Pace is a separate per-card value:
 * updatePace moves it toward a target for each grade, and the caller passes it back into
 * applyGrade.
 */
package com.miletor.app.data.local

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.max
import kotlin.math.min

/** 本地 SRS 引擎：把一次评分应用到单卡的复习状态 */
object LocalSrs {
    /**
     * Ease stays within [EASE_MIN, EASE_MAX], and intervals stay within [INTERVAL_MIN,
     * INTERVAL_MAX] days.
     */
    const val DEFAULT_EASE = 2.5
    const val EASE_MIN = 1.3
    const val EASE_MAX = 3.0
    const val EASE_PENALTY = 0.2
    const val INTERVAL_MIN = 1
    const val INTERVAL_MAX = 180
    const val MASTERED_INTERVAL = 60
    const val MASTERED_REPETITIONS = 4

    const val STABILITY_MIN = 0.3
    const val STABILITY_MAX = 180.0

    // 难度修正
    private val EASE_DELTA = mapOf("hard" to -0.15, "good" to 0.0, "easy" to 0.15)
    const val HARD_STABILITY_FACTOR = 1.2
    const val EASY_STABILITY_FACTOR = 1.4
    const val AGAIN_STABILITY_FACTOR = 0.3
    /**
     * A card's first review uses these fixed stabilities instead of multiplying the previous
     * stability.
     */
    private val FIRST_REVIEW_STABILITY = mapOf("again" to 0.3, "hard" to 1.0, "good" to 1.0, "easy" to 3.0)

    // pace 节奏
    const val DEFAULT_PACE = 1.0
    const val PACE_MIN = 0.8
    const val PACE_MAX = 1.25
    const val PACE_ALPHA = 0.15
    /**
     * updatePace moves pace toward these targets by the weight PACE_ALPHA.
     */
    private val PACE_TARGET = mapOf("again" to 0.75, "hard" to 0.85, "good" to 1.0, "easy" to 1.1)

    // 日期格式 "YYYY-MM-DD"
    val DATE_FMT: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE
    private val DATE_RE = """^\d{4}-\d{2}-\d{2}$""".toRegex()

    /**
     * Only the stage, repetitions and lapses fields are checked, so the ease, stability and
     * interval values play no part.
     */
    fun isNewWord(state: LocalSrsState): Boolean = state.stage == 0 && state.repetitions == 0 && state.lapses == 0

    /**
     * The value is clamped first and then rounded to two decimals, so 1.2 becomes 1.3 and 3.07
     * becomes 3.0.
     */
    private fun roundEase(value: Double): Double = Math.round(value.coerceIn(EASE_MIN, EASE_MAX) * 100.0) / 100.0
    private fun roundStability(value: Double): Double = Math.round(value.coerceIn(STABILITY_MIN, STABILITY_MAX) * 100.0) / 100.0

    /**
     * 复习前稳定度：优先取有效的 stability，否则退回复习前间隔天数，均封顶 STABILITY_MAX；都无则为 0。
     */
    private fun resolveStabilityBefore(rawStability: Double, intervalBefore: Int): Double {
        // Positive infinity maps to the cap. Negative infinity, NaN and values of zero or below
        // fall back to the previous interval, so a raw value of 0 with an interval of 7 gives 7.
        if (rawStability == Double.POSITIVE_INFINITY) return STABILITY_MAX
        if (rawStability.isInfinite() || rawStability.isNaN() || rawStability <= 0.0) {
            if (intervalBefore > 0) return min(intervalBefore.toDouble(), STABILITY_MAX)
            return 0.0
        }
        return min(rawStability, STABILITY_MAX)
    }

    /** pace 钳位到 [0.8, 1.25]，4 位小数；非有限值回落 1.0 */
    fun clampPace(pace: Double): Double {
        // NaN and infinite pace values become 1.0 before clamping.
        val finite = if (pace.isInfinite() || pace.isNaN()) DEFAULT_PACE else pace
        return Math.round(finite.coerceIn(PACE_MIN, PACE_MAX) * 10000.0) / 10000.0
    }

    /** 单卡 pace 节奏学习：EWMA 向本次难度目标漂移，钳位 */
    fun updatePace(pace: Double, grade: String): Double {
        // Any other grade makes require throw IllegalArgumentException.
        require(grade in setOf("again", "hard", "good", "easy")) { "updatePace: 非法 grade $grade" }
        val cur = clampPace(pace)
        // Starting from pace 1.0, an easy grade gives 0.15×1.1 + 0.85×1.0 = 1.015, and an again
        // grade gives 0.9625.
        val nxt = PACE_ALPHA * PACE_TARGET.getValue(grade) + (1 - PACE_ALPHA) * cur
        return Math.round(nxt.coerceIn(PACE_MIN, PACE_MAX) * 10000.0) / 10000.0
    }

    /** 把一次评分应用到 SRS 状态，返回新状态（不改入参）。today 由调用方给（"YYYY-MM-DD"）。 */
    fun applyGrade(
        state: LocalSrsState, grade: String, today: String, pace: Double = DEFAULT_PACE,
    ): LocalSrsState {
        require(grade in setOf("again", "hard", "good", "easy")) { "applyGrade: 非法 grade $grade" }
        // If today is malformed, the old due date is used, and if that is malformed too, the epoch
        // date is used.
        val todayDate = if (isDate(today)) today else if (isDate(state.dueDate)) state.dueDate else "1970-01-01"

        var ease = roundEase(if (state.ease.isInfinite() || state.ease.isNaN()) DEFAULT_EASE else state.ease)
        val intervalBefore = state.intervalDays.coerceIn(0, INTERVAL_MAX)
        val stabilityBefore = resolveStabilityBefore(state.stability, intervalBefore)
        var repetitions = max(state.repetitions, 0)
        var lapses = max(state.lapses, 0)
        val paceClamped = clampPace(pace)
        // A card counts as first only when it has no repetitions and no usable stability or
        // interval. After an again grade the stability is at least 0.3, so the next review is not
        // first.
        val isFirst = repetitions == 0 && stabilityBefore == 0.0

        var stabilityAfter: Double
        // The floor of 1.0 lets low stability still grow, so a stability of 0.3 graded hard
        // becomes 1.2.
        val base: Double = max(stabilityBefore, 1.0)

        fun firstOr(gradeVal: String, classic: Double): Double =
            if (isFirst) FIRST_REVIEW_STABILITY.getValue(gradeVal) else roundStability(classic)

        // With stability 10, ease 2.5 and grade good, the new stability is 25 and the interval is
        // 25 days at pace 1.0 or 20 days at pace 0.8.
        when (grade) {
            "again" -> {
                ease = roundEase(max(EASE_MIN, ease - EASE_PENALTY))
                stabilityAfter = firstOr("again", max(STABILITY_MIN, stabilityBefore * AGAIN_STABILITY_FACTOR))
                lapses += 1; repetitions = 0
            }
            "hard" -> {
                ease = roundEase(ease + EASE_DELTA.getValue("hard"))
                stabilityAfter = firstOr("hard", base * HARD_STABILITY_FACTOR)
                repetitions += 1
            }
            "good" -> {
                stabilityAfter = firstOr("good", base * ease)        // ease 不变
                repetitions += 1
            }
            else -> { // easy
                ease = roundEase(ease + EASE_DELTA.getValue("easy"))
                stabilityAfter = firstOr("easy", base * ease * EASY_STABILITY_FACTOR)        // 按更新后 ease
                repetitions += 1
            }
        }

        // 间隔 = pace × 复习后稳定度，取整后钳位到 [INTERVAL_MIN, INTERVAL_MAX]
        val intervalDays = Math.round(
            Math.round(paceClamped * stabilityAfter).toDouble()
                .coerceIn(INTERVAL_MIN.toDouble(), INTERVAL_MAX.toDouble())
        ).toInt()

        // A card counts as mastered only when the grade is not again, the interval is at least 60
        // days and there are at least four repetitions.
        val mastered = if (grade == "again" || intervalDays < MASTERED_INTERVAL || repetitions < MASTERED_REPETITIONS) 0 else 1
        return LocalSrsState(
            stage = Stages.deriveStage(intervalDays), ease = ease, intervalDays = intervalDays,
            stability = stabilityAfter, repetitions = repetitions, lapses = lapses,
            dueDate = addDays(todayDate, intervalDays), mastered = mastered,
        )
    }

    /**
     * The regex checks only the shape of the string, so an impossible month still passes here.
     */
    fun isDate(value: String): Boolean = DATE_RE.matches(value)

    fun addDays(date: String, days: Int): String {
        // Bad input comes back unchanged, including a string that has the right shape but fails to
        // parse.
        if (!isDate(date)) return date
        return try {
            LocalDate.parse(date, DATE_FMT).plusDays(days.toLong()).format(DATE_FMT)
        } catch (e: Throwable) {
            date
        }
    }
}
