package com.miletor.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Унифицированная ошибка сервера вида
 * {"code":"<SEMANTIC_CODE>","message":"<текст>","details":{...}?}.
 */
@Serializable
data class ApiError(
    val code: String,
    val message: String,
    val details: JsonObject? = null,
)
