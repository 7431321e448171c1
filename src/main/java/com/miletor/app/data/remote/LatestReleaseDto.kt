package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Данные о последнем релизе приложения. Все поля опциональны и при
 * отсутствии в ответе получают значения по умолчанию.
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
