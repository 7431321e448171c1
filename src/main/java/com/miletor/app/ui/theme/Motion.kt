/*
 * Holds the shared animation constants and builds Compose animation specs that jump straight to
 * their end value when animations are off. Every spec factory and duration helper goes through
 * animationsEnabled. That check reads the test override first, then the system animator setting,
 * and treats a thrown check as enabled. It runs on each call, so a spec reflects the setting at
 * the moment it was built, not later changes.
 */
package com.miletor.app.ui.theme

import android.animation.ValueAnimator
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Motion tokens。
 * 僅定義常數與共用 spec，供各元件引用。
 * spec 系列皆尊重「系統動畫縮放 0x」(areAnimatorsEnabled) → 關閉時瞬間完成。
 */
object Motion {
    // Durations（ms）
    const val Instant = 100
    const val Fast = 160
    const val Base = 240
    const val Slow = 320
    const val BannerFade = 420

    // 內容入場位移（dp）
    const val EnterOffsetDp = 16

    // Easing
    val Standard: Easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
    val OutBack: Easing = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1f)  // 帶微彈

    // Spring
    const val SpringDamping = 0.72f
    const val SpringStiffness = 380f

    // 按壓
    const val PressScale = 0.97f
    /**
     * Press springs use these values instead of SpringDamping and SpringStiffness, through
     * pressSpringSpec.
     */
    const val PressSpringDamping = 0.82f
    const val PressSpringStiffness = 620f

    // dialog 入場起始縮放
    const val DialogInitialScale = 0.96f

    // Toast 入場位移（dp）
    const val ToastOffsetDp = 12

    // stagger 步進（ms）：每卡遞延
    const val StaggerMs = 60

    // 評分按鈕按壓縮放
    const val GradePressScale = 0.95f

    // 觸控回饋（onTap）目標縮放
    const val TapScale = 0.94f

    /** 測試用：true 時一律視為「關閉動畫」，讓 spec 走 SnapSpec（純斷言狀態用）。 */
    var forceDisableAnimationsForTest: Boolean = false

    /** 系統動畫縮放 0x（關閉動畫）→ 回 false；或測試強制關閉 → false；否則 true。 */
    fun animationsEnabled(): Boolean =
        if (forceDisableAnimationsForTest) false else
            runCatching { ValueAnimator.areAnimatorsEnabled() }.getOrDefault(true)

    /** durationMs 經「關閉動畫」調整（0x → 0）。供有狀態動畫器自訂 spec 時共用。 */
    fun duration(ms: Int): Int = if (animationsEnabled()) ms else 0

    /** 每卡遞延 (ms)：index × StaggerMs，負數以 0 計。關閉動畫 → 0。 */
    fun staggerDelayMs(index: Int): Long = if (animationsEnabled()) (index.coerceAtLeast(0) * StaggerMs).toLong() else 0L

    /** 基礎 tween spec；關閉動畫 → Snap（瞬間終值）。 */
    fun <T> spec(durationMs: Int = Base, easing: Easing = Standard): FiniteAnimationSpec<T> =
        if (animationsEnabled()) tween(durationMillis = durationMs, easing = easing)
        else snap(delayMillis = 0)

    /**
     * Each shorthand only fixes a duration token and Standard easing, and still snaps to the end
     * value when animations are disabled.
     */
    fun <T> instantSpec(): FiniteAnimationSpec<T> = spec(Instant, Standard)
    fun <T> fastSpec(): FiniteAnimationSpec<T> = spec(Fast, Standard)
    fun <T> baseSpec(): FiniteAnimationSpec<T> = spec(Base, Standard)
    fun <T> slowSpec(): FiniteAnimationSpec<T> = spec(Slow, Standard)
    /**
     * OutBack's second control point has a y of 1.56, so values briefly overshoot the target
     * before settling; a scale animating from 0 to 1 passes above 1.
     */
    fun <T> outBackSpec(durationMs: Int = Base): FiniteAnimationSpec<T> = spec(durationMs, OutBack)

    /** spring spec；關閉動畫 → Snap。 */
    fun <T> springSpec(
        dampingRatio: Float = SpringDamping,
        stiffness: Float = SpringStiffness,
        visibilityThreshold: T? = null,
    ): FiniteAnimationSpec<T> =
        if (animationsEnabled()) spring(dampingRatio = dampingRatio, stiffness = stiffness, visibilityThreshold = visibilityThreshold)
        else snap(delayMillis = 0)

    /**
     * Uses the stiffer, more damped press constants (620 vs 380, 0.82 vs 0.72), so a press settles
     * faster and with less bounce than the default spring.
     */
    fun <T> pressSpringSpec(visibilityThreshold: T? = null): FiniteAnimationSpec<T> =
        springSpec(dampingRatio = PressSpringDamping, stiffness = PressSpringStiffness, visibilityThreshold = visibilityThreshold)
}
