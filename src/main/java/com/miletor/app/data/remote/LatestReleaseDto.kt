package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * The app's latest release. Every field is optional and takes its
 * default when the response lacks it.
 */
@Serializable
data class LatestReleaseDto(
    val version: String = "",
    val versionCode: Int? = null,
    val url: String = "",
    val notes: String? = null,
    val size: Long? = null,
    val sha256: String? = null,
    val publishedAt: String? = null,
)
