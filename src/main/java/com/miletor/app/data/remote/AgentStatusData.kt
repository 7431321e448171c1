/*
 * Agent status payload; absent JSON keys fall back to empty, false or null defaults.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AgentStatusData(
    val provider: String = "",
    val model: String = "",
    val configured: Boolean = false,
    val lastError: String? = null,
)
