/*
 * Serializes an invite code and name to join a class; neither has a default.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class JoinClassBody(val inviteCode: String, val name: String)
