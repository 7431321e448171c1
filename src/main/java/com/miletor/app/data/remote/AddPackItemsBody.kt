/*
 * Serializable body whose fields all default to null, so a caller sets only the inputs it
 * supplies.
 */
package com.miletor.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Null defaults are left out of encoded JSON unless the Json instance sets encodeDefaults.
 */
@Serializable
data class AddPackItemsBody(
    val text: String? = null,
    val items: List<WordPackItemInput>? = null,
    val wordIds: List<Long>? = null,
    val table: String? = null,
    /** Optional: explicit delimiter. */
    val delimiter: String? = null,
    val hasHeader: Boolean? = null,
    val lemmaCol: Int? = null,
    val meaningCol: Int? = null,
    val posCol: Int? = null,
)
