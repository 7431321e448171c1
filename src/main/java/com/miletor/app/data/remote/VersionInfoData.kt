/*
 * Holds the latest desktop and Android release details, minimum supported versions and release
 * timing, read with kotlinx.serialization.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any missing key still decodes.
 */
@Serializable
data class VersionInfoData(
    val desktop: LatestReleaseDto = LatestReleaseDto(),
    val android: LatestReleaseDto = LatestReleaseDto(),
    val minSupported: MinSupportedDto = MinSupportedDto(),
    val releasedAt: String = "",
    val publishedAt: String? = null,
    val source: String? = null
)
