/*
 * Holds one dashboard snapshot decoded by kotlinx.serialization; each field has a default, so a
 * payload missing any key still decodes.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only todayAccuracy is nullable, so its absence decodes to null, not zero.
 */
@Serializable
data class DashboardData(
    val date: String = "",
    val todayIntake: Int = 0,
    val todayLearned: Int = 0,
    val todayReviews: Int = 0,
    val todayAccuracy: Double? = null,
    val dueToday: Int = 0,
    val overdue: Int = 0,
    val mastered: Int = 0,
    val total: Int = 0,
    val backfilledCount: Int = 0,
    val streak: Int = 0,
    val stageDistribution: List<StageCount> = emptyList(),
    val initialDistribution: Map<String, Int> = emptyMap(),
    val heatmap: List<HeatCell> = emptyList(),
    val recent7Days: List<DayPoint> = emptyList()
)
