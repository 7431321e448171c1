/*
 * Serializable body holding only a required name; decoding fails without it.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class UpdateClassBody(val name: String)
