/*
 * Serializable logout result; its one flag is false unless decoding supplies it.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LogoutData(
    val loggedOut: Boolean = false,
)
