/*
 * Serializable mail-code result; when decoding, absent fields become false, false and null.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class MailCodeData(
    val sent: Boolean = false,
    val debug: Boolean = false,
    val hint: String? = null,
)
