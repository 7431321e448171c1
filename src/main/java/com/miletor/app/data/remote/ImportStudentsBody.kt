/*
 * Serializes student import content to send; format defaults to "text" when omitted.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ImportStudentsBody(
    val format: String = "text",
    val content: String,
)
