package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

// ── 用户鉴权 ───────────────────────────────────────────────

@Serializable data class UserAuthData(val user: UserDto = UserDto(), val token: String = "")
