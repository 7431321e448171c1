package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

// ── 创建条目 ──────────────────────────────────────────

@Serializable
data class CreateBody(
    val items: List<CreateItem>,
    val enrich: Boolean = true
)
