package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/** 词包列表项 */
@Serializable
data class WordPackDto(
    val id: Long,
    val name: String,
    val itemCount: Int = 0,
    val createdAt: String = ""
)
