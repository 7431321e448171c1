/*
 * Pairs a ParsedLine result with an integer index.
 */
package com.miletor.app.data.local

data class ParseLinesResultItem(
    val index: Int,
    val result: ParsedLine,
)
