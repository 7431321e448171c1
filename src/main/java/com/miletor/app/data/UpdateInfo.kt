/*
 * Holds update details from the server. The current version getters return the fixed values
 * "1.5.0" and 25, and bannerText combines both versions, with summary returning the same string.
 */
package com.miletor.app.data

/**
 * 服务端返回的更新信息。
 */
data class UpdateInfo(
    val latestVersion: String,
    val latestVersionCode: Int?,
    val notes: String?,
    val url: String,
    val size: Long? = null,
    val sha256: String? = null,
    val publishedAt: String? = null,
    val minSupported: String? = null,
    val isMandatory: Boolean = false
) {
    val currentVersion: String get() = "1.5.0"
    val currentVersionCode: Int get() = 25
    val bannerText: String get() = "发现新版本 $latestVersion（当前 $currentVersion）"
    val summary: String get() = bannerText
}
