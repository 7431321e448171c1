package com.miletor.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The server's unified error, shaped as
 * {"code":"<SEMANTIC_CODE>","message":"<text>","details":{...}?}.
 */
@Serializable
data class ApiError(
    val code: String,
    val message: String,
    val details: JsonObject? = null,
)
