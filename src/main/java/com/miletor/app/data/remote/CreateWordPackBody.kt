/*
 * Serializable request body that carries only the name for a new word pack.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CreateWordPackBody(val name: String)
