/*
 * Serializable wrapper around one user, which falls back to an empty UserDto when none is given.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MeData(val user: UserDto = UserDto())
