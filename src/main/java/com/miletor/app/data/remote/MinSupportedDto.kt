/*
 * Holds desktop and android version strings, each empty when not supplied.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MinSupportedDto(val desktop: String = "", val android: String = "")
