/*
 * Serializable stage-and-count pair; neither field has a default, so decoding needs both.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StageCount(val stage: Int, val count: Int)
