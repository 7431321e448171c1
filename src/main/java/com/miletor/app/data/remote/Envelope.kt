/*
 * Generic response wrapper: an ok flag with an optional payload or ApiError, both defaulting to
 * null.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class Envelope<T>(
    val ok: Boolean,
    val data: T? = null,
    val error: ApiError? = null,
)
