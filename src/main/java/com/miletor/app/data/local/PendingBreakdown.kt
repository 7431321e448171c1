package com.miletor.app.data.local

/**
 * Breakdown of pending counts into words, logs and settings.
 *
 * [total] is the sum of all three.
 */
data class PendingBreakdown(
    val words: Int,
    val logs: Int,
    val settings: Int,
) {
    /**
     * Recomputed on every read rather than stored, so it cannot drift from the three counts.
     */
    val total: Int get() = words + logs + settings
}
